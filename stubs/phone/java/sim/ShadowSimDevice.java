/*
 * Part of the RACK Pro device stand-in (see RackProDevice): a BluetoothDevice whose createBond()
 * the stand-in answers, BONDING then BONDED with a broadcast for each. Its bond state is read
 * afresh on every call, as over a phone's binder.
 */
package sim;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSimDevice extends ShadowBluetoothDevice {
    RackProDevice standIn;
    private volatile int bondState = BluetoothDevice.BOND_NONE;

    @Override
    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    @Implementation
    @Override
    protected int getBondState() {
        return bondState;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        return standIn == null ? super.createBond() : standIn.bond();
    }
}
