// Stand-in for the Matter controller library's chip.devicecontroller.ICDDeviceInfo (no simulated device is an ICD).
package chip.devicecontroller;

public final class ICDDeviceInfo {}
