import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rule that new story, level end and death rest on: the screens before each story level's load
 *  (9). Always the narration (3); the trophy (2) and, after the sign screen, the extra narration
 *  (12) before levels 4, 7 and 10; the potion choice (5) before levels 2, 5, 6, 8, 9, 11 and 12
 *  (elsewhere it passes on at once); the sign screen (6) before every level but the first. */
public class StoryRulesTest {

    @Test
    public void screensBeforeEachLevel() throws Exception {
        Phone.start();
        Phone.waitFor(GameScreen.class, 10000);
        GameScreen.screen = 15;                    // the loop leaves the game to the test
        GameScreen.mode = 1;
        String[] want = {"3,9", "3,5,6,9", "3,6,9", "2,3,6,12,9", "3,5,6,9", "3,5,6,9",
            "2,3,6,12,9", "3,5,6,9", "3,5,6,9", "2,3,6,12,9", "3,5,6,9", "3,5,6,9"};
        for (int lv = 0; lv < 12; lv++) {
            GameCanvas.setGameState(-1);
            GameCanvas.startAtStep(lv, false);
            String seen = "" + GameCanvas.gameState;
            int last = GameCanvas.gameState;
            for (int n = 0; n < 200 && last != 9; n++) {
                GameCanvas.setPendingKey(299);  // FIRE on each screen
                GameCanvas.runTurn();
                if (GameCanvas.gameState != last) {
                    last = GameCanvas.gameState;
                    seen += "," + last;
                }
            }
            assertEquals("level " + (lv + 1), want[lv], seen);
        }
    }
}
