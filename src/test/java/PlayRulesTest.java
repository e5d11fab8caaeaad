import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that play rests on: which ingredients make which potion (brewPotion, confirmed on the
 *  potion screen, state 5), and which sword combos each level allows (the action table). */
public class PlayRulesTest {

    @Test
    public void ingredientPatternsAndComboTable() throws Exception {
        PlayTest.boot();
        // Before level 1 the potion screen waits for a choice. Ingredients a, b, c found: a+c
        // gives the first potion (damagePercent), a+b the second (speedPercent), b+c the third (damageTakenPercent);
        // all three offer every potion with the first selected; one alone offers none.
        byte[][] found = {{1, 0, 1}, {1, 1, 0}, {0, 1, 1}, {1, 1, 1}, {0, 1, 0}};
        int[][] bonus = {{GameCanvas.potionDamageBonus, 0, 0}, {0, GameCanvas.potionSpeedBonus, 0},
            {0, 0, GameCanvas.potionDamageTakenBonus}, {GameCanvas.potionDamageBonus, 0, 0}, {0, 0, 0}};
        PlayTest.enter(1);
        for (int k = 0; k < found.length; k++) {
            System.arraycopy(found[k], 0, GameCanvas.ingredientsFound, 0, 3);
            GameCanvas.setGameState(5);
            assertEquals(5, GameCanvas.gameState);
            GameCanvas.setPendingKey(299);
            PlayTest.tick();
            assertEquals("sign screen next", 6, GameCanvas.gameState);
            assertEquals(100 + bonus[k][0], GameCanvas.damagePercent);
            assertEquals(100 + bonus[k][1], GameCanvas.speedPercent);
            assertEquals(100 + bonus[k][2], GameCanvas.damageTakenPercent);
            assertEquals("ingredients used up", 0,
                GameCanvas.ingredientsFound[0] + GameCanvas.ingredientsFound[1] + GameCanvas.ingredientsFound[2]);
        }
        // A right-facing blow (action 1) followed by right gives 9 from the start; 9 goes on to
        // 11 from level 3; action 5 to 45 from level 6 and to 9 from level 9.
        int[] levels = {0, 3, 6, 9};
        for (int k = 0; k < levels.length; k++) {
            int lv = levels[k];
            GameCanvas.startAtStep(lv, false);
            assertEquals(9, GameCanvas.actionTable[1][2]);
            assertEquals(lv >= 3 ? 11 : -1, GameCanvas.actionTable[9][1]);
            assertEquals(lv >= 6 ? 45 : -1, GameCanvas.actionTable[5][1]);
            assertEquals(lv >= 9 ? 9 : -1, GameCanvas.actionTable[5][2]);
        }
    }
}
