// Stand-in for the Matter controller library's chip.devicecontroller.ResubscriptionAttemptCallback.
package chip.devicecontroller;

public interface ResubscriptionAttemptCallback {
  void onResubscriptionAttempt(long terminationCause, long nextResubscribeIntervalMsec);
}
