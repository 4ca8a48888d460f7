package utils

/**
 * Валидация года рождения для регистрации/профиля.
 * 
 * - placeholder "например 2000"
 * - ошибка "неверная дата", если возраст больше MAX_AGE лет
 */
object BirthYearValidation {
    /** Максимально допустимый возраст. */
    private const val MAX_AGE = 100

    /** Подсказка в поле ввода. */
    const val HINT = "например 2000"

    /** Текст ошибки при неверной дате. */
    const val ERROR_TEXT = "неверная дата"
    
    /**
     * Парсит и проверяет год рождения.
     * 
     * @param input Строка с годом (4 цифры)
     * @return Год если валидный, null если нет
     */
    fun parseValidYear(input: String): Int? {
        // Exactly four characters are required, so "999" and "02000" are rejected before any
        // number is parsed.
        if (input.length != 4) return null
        // Checked before toIntOrNull so that a sign or spaces, which toIntOrNull would accept,
        // never pass as a year.
        if (!input.all { it.isDigit() }) return null
        val year = input.toIntOrNull() ?: return null
        val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        // With the current year 2025, 1925 passes (diff 100) and 1924 fails; years in the future
        // are not rejected here.
        if (currentYear - year > MAX_AGE) return null // старше MAX_AGE лет — ошибка
        return year
    }
    
    /**
     * Проверяет, пустое ли поле года рождения.
     * 
     * @param year Год рождения или null/0
     * @return true если поле пустое
     */
    fun isMissing(year: Int?): Boolean = year == null || year == 0
}
