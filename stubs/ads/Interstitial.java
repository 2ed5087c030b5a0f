// Stand-in for an interstitial ad service: no ad is ever loaded here.
package ads;

public class Interstitial {

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
