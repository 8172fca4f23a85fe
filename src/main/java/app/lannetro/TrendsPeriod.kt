package app.lannetro

/**
 * The period the trends show. id is how React names it; a custom range has none.
 */
enum class TrendsPeriod(val id: String?) {
    Weekly("weekly"),
    Monthly("monthly"),
    Yearly("yearly"),
    Total("total"),
    Custom(null)
}
