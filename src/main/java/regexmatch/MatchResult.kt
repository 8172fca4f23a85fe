/*
 * Describes a regex match; destructured wraps this result anew on every access.
 */
package regexmatch

public interface MatchResult {
    public val groups: List<MatchGroup>

    public val value: String
    
    public val destructured: Destructured
        get() = Destructured(this)

    public class Destructured(val match: MatchResult)
}
