// FightState: the opponent's AI. CombatEngine calls updateFight for the boxer with stats[0] == 1
// before it reads that boxer's input rows. The AI presses the same inputs as the player's keys:
// pressedInput is an input id (inputGrid column 0, the GameDataLoader.flagMask index), and phase and
// timer tell CombatEngine when the input goes down and when it is let go.
final class FightState
{

    // -1 = no input held, 1 = an input is held, 0 = it is let go this frame. CombatEngine takes 0
    // as the key tick that throws a started punch, and then sets phase back to -1.
    static int phase = -1;
    // ms since the input went down; CombatEngine counts the input as released above 300.
    static int timer;
    // The input pressed this frame, -1 for none.
    static int pressedInput = -1;
    private static int holdMs;
    private static int waitMs;
    private static int opponentMoveMs;
    private static boolean defend;

    private static final int ATTACK = 1;
    private static final int GUARD = 2;
    private static final int FORWARD = 3;
    private static final int BACK = 4;
    private static final int STOP = 5;
    private static final int DODGE = 6;

    static void updateFight(Boxer boxer)
    {
        Boxer opponent = BattleState.playerBoxer;
        // Whenever the AI cannot act, nothing is pressed and waitMs is set to 500, so its first
        // decision after that comes 500 ms later.
        if((boxer.stats[22] != 0) || (boxer.stats[1] < 0) || (opponent == null) || (opponent.stats[1] < 0))
        {
            phase = -1;
            pressedInput = -1;
            waitMs = 500;
            return;
        }
        // frameDelta is truncated to whole ms, and every timer below moves by this amount.
        int elapsed = (int)GameEngine.frameDelta;
        short[] traits = GameDataLoader.boxerGrid[boxer.stats[9]];
        // Skill (25..94) comes from the difficulty and the fighter's rank (boxerGrid column 32,
        // 1 = best); aggression from its knockouts (column 35).
        int skill = 25 + 25 * GameEngine.difficulty;
        // Worked: difficulty 1 and rank 10 give 50 + 15 = 65. Rank 0, or 40 and above, adds
        // nothing.
        if((traits[32] > 0) && (traits[32] < 40))
            skill += (40 - traits[32]) / 2;
        // Knockouts count up to 20: difficulty 1 with 30 knockouts gives 40 + 10 + 20 = 70 %.
        int aggression = 40 + 10 * GameEngine.difficulty + (traits[35] < 20 ? traits[35] : 20);
        // Skill 25 reacts after 250 ms and skill 94 after 112 ms. The same value also spaces out
        // the decisions below.
        int reaction = 300 - 2 * skill;
        int kind = GameDataLoader.moveGrid[opponent.stats[1]][0];
        boolean attacked = (kind == 2) || (kind == 11);
        // Each new move of the player is judged once: an attack is blocked or dodged with a
        // chance of the skill, once the reaction time has passed.
        if(opponent.stats[24] < opponentMoveMs)
            defend = attacked && (ByteCodec.randomInt() % 100 < skill);
        // This is stored before the held-input return below, so a move that starts while an input
        // is held is still judged.
        opponentMoveMs = opponent.stats[24];
        if(phase == 1)
        {
            // An input counts as pressed in one frame only; it is then held until holdMs.
            pressedInput = -1;
            timer += elapsed;
            if(timer >= holdMs)
                phase = 0;
            return;
        }
        int distance = ByteCodec.magnitude(boxer.stats[4] - opponent.stats[4]);
        int want;
        waitMs -= elapsed;
        // The guard ignores waitMs, but only in the attack's window from the reaction time to 700
        // ms. Clearing defend makes one judged attack give at most one guard.
        if(defend && attacked && (opponent.stats[24] >= reaction) && (opponent.stats[24] < 700))
        {
            defend = false;
            want = GUARD;
        } else
        {
            if(waitMs > 0)
                return;
            // Out of a guard when no attack comes; back off to rest when SP runs low; close in
            // out of reach (CombatEngine tests hits within 63 px); in reach attack, guard or back
            // off.
            if(GameDataLoader.moveGrid[boxer.stats[1]][0] == 3)
                want = STOP;
            else
            if(boxer.stats[15] < boxer.stats[13] / 4)
                want = distance < 100 ? BACK : STOP;
            else
            if(distance > 63)
                want = FORWARD;
            else
            if(ByteCodec.randomInt() % 100 < aggression)
                want = ATTACK;
            else
                want = ByteCodec.randomInt() % 100 < skill ? GUARD : BACK;
            // Worked: reaction 170 puts the next decision 170 to 469 ms later. A guard against an
            // attack leaves waitMs as it is.
            waitMs = reaction + ByteCodec.randomInt() % 300;
        }
        int row = pick(boxer, want);
        // With no guard row a dodge is tried. When nothing fits and the current entry moves
        // (column 6), the AI asks to stop rather than keep moving.
        if((row < 0) && (want == GUARD))
            row = pick(boxer, DODGE);
        if((row < 0) && (GameDataLoader.moveGrid[boxer.stats[1]][6] != 0))
            row = pick(boxer, STOP);
        if(row < 0)
            return;
        pressedInput = GameDataLoader.inputGrid[row][0];
        phase = 1;
        // A release row needs the input held for more than 300 ms.
        timer = GameDataLoader.inputGrid[row][1] == 2 ? 301 : 0;
        // A plain press is held 40 to 119 ms, well below the 300 ms release limit.
        holdMs = 40 + ByteCodec.randomInt() % 80;
        // A skilled AI may hold a punch until its sweet spot (column 34) for a critical, which
        // CombatEngine grants only to a release more than 350 ms after the press.
        int sweetSpot = GameDataLoader.moveGrid[GameDataLoader.inputGrid[row][2]][34];
        if((want == ATTACK) && (sweetSpot > 260) && (ByteCodec.randomInt() % 100 < skill / 2))
            holdMs = (sweetSpot > 360 ? sweetSpot : 360) + ByteCodec.randomInt() % (110 - skill) - (110 - skill) / 2;
    }

    // Picks at random one of the current entry's input rows (with CombatEngine's frame window
    // test) that leads where the AI wants to go, or -1. Hold rows are skipped: the AI never holds.
    private static int pick(Boxer boxer, int want)
    {
        int first = GameDataLoader.moveGrid[boxer.stats[1]][32];
        int count = 0;
        int chosen = -1;
        // The entry's rows run from column 32 for column 33 rows. A count of 0 returns -1.
        for(int row = first; row < first + GameDataLoader.moveGrid[boxer.stats[1]][33]; row++)
        {
            short[] input = GameDataLoader.inputGrid[row];
            // input[4] == 0 means the row has no frame window and is always open.
            if(((boxer.effect.frame < input[3]) || (boxer.effect.frame > input[4])) && (input[4] != 0))
                continue;
            if(input[1] == 1)
                continue;
            // CombatEngine takes the first row of the same input that the AI's press (or, for a
            // release row, press or release) matches, so a later row would never be reached.
            boolean shadowed = false;
            for(int earlier = first; earlier < row; earlier++)
                if((GameDataLoader.inputGrid[earlier][0] == input[0]) && ((GameDataLoader.inputGrid[earlier][1] == 0) || (GameDataLoader.inputGrid[earlier][1] == input[1])) && (((boxer.effect.frame >= GameDataLoader.inputGrid[earlier][3]) && (boxer.effect.frame <= GameDataLoader.inputGrid[earlier][4])) || (GameDataLoader.inputGrid[earlier][4] == 0)))
                    shadowed = true;
            if(shadowed)
                continue;
            short[] move = GameDataLoader.moveGrid[input[2]];
            boolean fits;
            switch(want)
            {
            case ATTACK:
                fits = move[0] == 2;
                break;

            case GUARD:
                fits = move[0] == 3;
                break;

            case FORWARD:
                fits = (move[6] > 0) && (move[0] <= 1);
                break;

            case BACK:
                fits = (move[6] < 0) && (move[0] <= 1);
                break;

            case DODGE:
                // CombatEngine turns input 4 or 6 during an attack into a dodge.
                fits = (input[0] == 4) || (input[0] == 6);
                break;

            default:
                // STOP fits only rows whose move neither acts (kind 0) nor moves (column 6 is 0).
                fits = (move[0] == 0) && (move[6] == 0);
                break;
            }
            // The n-th fitting row replaces the choice with a chance of 1/n.
            if(fits && (ByteCodec.randomInt() % ++count == 0))
                chosen = row;
        }
        return chosen;
    }
}
