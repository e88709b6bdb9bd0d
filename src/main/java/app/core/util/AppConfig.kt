package app.core.util

/**
 * App-wide switches.
 */
object AppConfig {
    /** Chooses the banner's alternate ad size. */
    var alternateBannerSize: Boolean = false
}
