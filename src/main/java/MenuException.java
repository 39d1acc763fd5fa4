class MenuException extends Exception {
    /**
     * The message names where the failure happened and the exception that caused it.
     */
    MenuException(Exception cause, String where) {
        super(where + ": " + cause);
    }
}
