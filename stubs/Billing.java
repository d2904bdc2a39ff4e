/*
 * Stand-in for the phone's store, the billing service that sells the full game; there is no store
 * here. Every purchase check answers unpaid and every purchase request is refused.
 */
public class Billing {
    /**
     * The service the game asks.
     */
    public static Billing service = new Billing();

    /**
     * Whether the full game has been bought.
     */
    public boolean isPaid() {
        return false;
    }

    /**
     * Asks the store to sell the full game; true when the purchase went through.
     */
    public boolean buy() {
        return false;
    }
}
