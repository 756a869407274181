/**
 * Makes the socket package usable by other modules.
 */
module socket {
    /// EXPORTS ///
    exports socket;
}
