// Stand-in for the Matter controller library's chip.devicecontroller.ControllerParams.
package chip.devicecontroller;

public final class ControllerParams {
  private final Builder b;

  private ControllerParams(Builder builder) {
    this.b = builder;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public int getControllerVendorId() {
    return b.controllerVendorId;
  }

  public long getFabricId() {
    return b.fabricId;
  }

  public byte[] getRootCertificate() {
    return b.rootCertificate;
  }

  public byte[] getOperationalCertificate() {
    return b.operationalCertificate;
  }

  public byte[] getIpk() {
    return b.ipk;
  }

  /**
   * The library's ControllerParams has getters for the intermediate certificate, keypair delegate
   * and both fail-safe timers, but this stub's builder only stores them, so nothing set through
   * those four setters can be read back.
   */
  public static class Builder {
    private int controllerVendorId;
    private long fabricId;
    private byte[] rootCertificate;
    private byte[] intermediateCertificate;
    private byte[] operationalCertificate;
    private byte[] ipk;
    private KeypairDelegate keypairDelegate;
    private int failsafeTimerSeconds = 30;
    private int caseFailsafeTimerSeconds;

    public Builder setControllerVendorId(int controllerVendorId) {
      this.controllerVendorId = controllerVendorId;
      return this;
    }

    public Builder setFabricId(long fabricId) {
      this.fabricId = fabricId;
      return this;
    }

    public Builder setRootCertificate(byte[] rootCertificate) {
      this.rootCertificate = rootCertificate;
      return this;
    }

    public Builder setIntermediateCertificate(byte[] intermediateCertificate) {
      this.intermediateCertificate = intermediateCertificate;
      return this;
    }

    public Builder setOperationalCertificate(byte[] operationalCertificate) {
      this.operationalCertificate = operationalCertificate;
      return this;
    }

    public Builder setIpk(byte[] ipk) {
      this.ipk = ipk;
      return this;
    }

    public Builder setKeypairDelegate(KeypairDelegate keypairDelegate) {
      this.keypairDelegate = keypairDelegate;
      return this;
    }

    public Builder setFailsafeTimerSeconds(int failsafeTimerSeconds) {
      this.failsafeTimerSeconds = failsafeTimerSeconds;
      return this;
    }

    public Builder setCASEFailsafeTimerSeconds(int caseFailsafeTimerSeconds) {
      this.caseFailsafeTimerSeconds = caseFailsafeTimerSeconds;
      return this;
    }

    public ControllerParams build() {
      return new ControllerParams(this);
    }
  }
}
