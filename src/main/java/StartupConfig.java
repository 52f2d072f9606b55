final class StartupConfig {

    static int stage;
    static int substage;

    /**
     * Sets the starting configuration, then moves to stage 6, substage 0.
     */
    static void initDefaults() {
        GameEngine.loadTextResource(2, 1, 2);
        BattleState.clipFull();
        stage = 6;
        substage = 0;
        GameEngine.setState(14, 0);
    }
}
