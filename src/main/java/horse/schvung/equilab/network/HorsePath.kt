/*
 * Declares an empty class with no members or behavior.
 */
package horse.schvung.equilab.network

class HorsePath
