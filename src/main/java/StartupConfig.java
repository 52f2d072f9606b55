final class StartupConfig {

    static int helpPageCount;
    static int helpPage;

    /**
     * Loads the help texts into text table 2 and opens the help screen (GameEngine state 14) on
     * page 0 (helpPage) of 6 (helpPageCount).
     */
    static void openHelp() {
        GameEngine.loadTextResource(2, 1, 2);
        BattleState.clipFull();
        helpPageCount = 6;
        helpPage = 0;
        GameEngine.setState(14, 0);
    }
}
