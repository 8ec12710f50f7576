// Stand-in for the Matter controller library's chip.platform.AndroidNfcCommissioningManager.
package chip.platform;

public class AndroidNfcCommissioningManager {}
