// Stand-in for the Matter controller library's chip.devicecontroller.CommissionParameters.
package chip.devicecontroller;

/**
 * Carries only network credentials; the library's class also carries a CSR nonce and ICD
 * registration info.
 */
public final class CommissionParameters {
  private final NetworkCredentials networkCredentials;

  private CommissionParameters(NetworkCredentials networkCredentials) {
    this.networkCredentials = networkCredentials;
  }

  public NetworkCredentials getNetworkCredentials() {
    return networkCredentials;
  }

  public static class Builder {
    private NetworkCredentials networkCredentials;

    public Builder setNetworkCredentials(NetworkCredentials networkCredentials) {
      this.networkCredentials = networkCredentials;
      return this;
    }

    public CommissionParameters build() {
      return new CommissionParameters(networkCredentials);
    }
  }
}
