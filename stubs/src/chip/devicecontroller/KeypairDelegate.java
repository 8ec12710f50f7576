// Stand-in for the Matter controller library's chip.devicecontroller.KeypairDelegate.
package chip.devicecontroller;

public interface KeypairDelegate {
  void generatePrivateKey();

  byte[] createCertificateSigningRequest();

  byte[] getPublicKey();

  byte[] ecdsaSignMessage(byte[] message);
}
