final class StartupConfig {

    static int stage;
    static int substage;

    /**
     * Loads the help texts into text table 2 and opens the help screen (GameEngine state 14) on
     * page 0 (substage) of 6 (stage).
     */
    static void openHelp() {
        GameEngine.loadTextResource(2, 1, 2);
        BattleState.clipFull();
        stage = 6;
        substage = 0;
        GameEngine.setState(14, 0);
    }
}
