// Stand-in for the Matter controller library's chip.devicecontroller.SubscriptionEstablishedCallback.
package chip.devicecontroller;

public interface SubscriptionEstablishedCallback {
  void onSubscriptionEstablished(long subscriptionId);
}
