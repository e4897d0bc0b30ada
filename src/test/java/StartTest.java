import org.junit.Test;

public class StartTest {

    @Test
    public void hostStartsTheGameThreadThroughTheLoadingSteps() throws Exception {
        Host.start();
        Host.waitFor("the game screen", () -> GameCanvas2.game != null);
        Host.waitFor("the loading steps", () -> GameCanvas.loadStep >= 2);
    }
}
