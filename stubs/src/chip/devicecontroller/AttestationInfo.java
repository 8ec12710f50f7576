// Stand-in for the Matter controller library's chip.devicecontroller.AttestationInfo (the device's attestation answer).
package chip.devicecontroller;

public final class AttestationInfo {}
