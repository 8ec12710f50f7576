// Stand-in for the Matter controller library's chip.devicecontroller.AttestationInfo (the device's attestation answer).
package chip.devicecontroller;

public final class AttestationInfo {
  private final int vendorId;
  private final int productId;

  public AttestationInfo(int vendorId, int productId) {
    this.vendorId = vendorId;
    this.productId = productId;
  }

  public int getVendorId() {
    return vendorId;
  }

  public int getProductId() {
    return productId;
  }
}
