/**
 * Exports the service package and needs the slf4j and socket modules.
 */
module service {
    /// MODULES ///
    requires org.slf4j;
    requires socket;

    /// EXPORTS ///
    exports service;
}
