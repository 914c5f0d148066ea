// STAND-IN: the operator's billing service (a payment channel outside this program) cannot be had
// here. This plain replacement answers every purchase as unpaid; only test code sets paid.
import javax.microedition.midlet.MIDlet;

public final class BillingChannel {
    static boolean paid = false;

    public static boolean pay(MIDlet midlet, int item) {
        return paid;
    }
}
