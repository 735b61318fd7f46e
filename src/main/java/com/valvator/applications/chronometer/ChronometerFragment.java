/*
 * Reads a connected Bluetooth LE device's registers in a repeating cycle and plots one reading as
 * a rate line between two fixed red bound lines. onClick writes a four-byte command to one
 * characteristic. The GATT write and notification callbacks then chain further writes through the
 * registers 0x36, 0x05, 0x37, 0x38 and 0x39. Pending flags pick the next register, and each
 * notification stores its value and triggers the next request. The connection and service are
 * static fields shared by every instance: startBLE opens them, stop() closes them in onStop, and
 * onResume reopens them when the shared connection is null.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.bandwireless.android.BandUuids;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Reads the rate values of the device over Bluetooth LE and plots them.
 */
public class ChronometerFragment extends BaseScreen implements View.OnClickListener, BandEventListener {
    /**
     * Max. rate
     */
    private static final float MAX_RATE = 15;
    /**
     * Min. rate
     */
    private static final float MIN_RATE = -5;

    /**
     * Looked up in onCreate from the "serial" argument; stop_sync is called on it at creation and
     * again on every sync start or sync progress event.
     */
    protected Band device;

    View root;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Shared by all instances because it is static. startBLE and the disconnect handler assign it,
     * and only stop() sets it back to null, which is what onResume and the reconnect handler test.
     */
    public static BluetoothGatt bluetoothGatt;

    /**
     * Set only by onServicesDiscovered when a matching service is found, and not cleared by
     * stop(), so buttonStart and stop check bluetoothGatt as well before writing.
     */
    public static BluetoothGattService gattService;

    Bundle bundle;

    /**
     * Set once startBLE has found the named device. While it is true and the shared connection
     * still exists, startBLE only calls connect() instead of opening a second connection.
     */
    private boolean connectRequested;

    TextView realTimeRate;

    Button startButton;

    /**
     * Gates addValues, so readings keep cycling while this is false but nothing is plotted. It is
     * flipped together with the button label in onClick, buttonStart, the low-value handler and
     * the dialog retry buttons.
     */
    private boolean running;

    // Chart related
    private LineChartView chart;
    LineChartData data;

    /**
     * Style flags copied onto every Line built in generateInitialData and addValues, so changing
     * one restyles the rate and both bound lines alike.
     */
    boolean hasAxes = true;
    boolean hasLabels = false;
    boolean isFilled = false;
    boolean hasLines = true;
    boolean hasLabelForSelected = false;
    boolean isCubic = true;
    ValueShape shape = ValueShape.CIRCLE;

    //*************************************************
    List<PointValue> valuesMax;
    List<PointValue> valuesMin;
    List<PointValue> valuesRate;
    List<PointValue> valuesAmplitude;
    List<PointValue> valuesBeatError;
    List<PointValue> valuesStatus;
    //*************************************************

    private boolean notificationEnabled;

    /**
     * Mean of the last ten plotted rate readings, or of all of them while fewer than ten exist. It
     * is compared with MIN_RATE and MAX_RATE when Stop is pressed and shown in the result dialogs.
     */
    private float average36;
    /**
     * Latest decoded value of each register, overwritten on every notification and zeroed in
     * onCreateView and stop().
     */
    private float value39;
    private float value38;
    private float value37;
    private float value36;
    private float value05;
    /**
     * Per-register notification counters, raised by printCounterFlags and reset to zero on every
     * press of the start/stop button.
     */
    private int count39;
    private int count38;
    private int count37;
    private int count36;
    /**
     * Cycle state for the register chain: onCharacteristicWrite reads these in the order 36, 05,
     * 37, 38, 39, and each notification handler clears the others and sets the flag of the next
     * register.
     */
    private boolean pending39;
    private boolean pending38;
    private boolean pending37;
    private boolean pending36;
    private boolean pending05;

    TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        // Lookup runs only when no device is set yet and arguments exist; with a null bundle the
        // device stays null, which bandEvent guards against.
        if (device == null && bundle != null) {
            String serial = bundle.getString("serial");
            device = (Band) Database.database().deviceForSerial(serial);
            device.stop_sync();
        }
        connectRequested = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        average36 = 0.0f;
        value39 = 0.0f;
        value38 = 0.0f;
        value37 = 0.0f;
        value36 = 0.0f;
        value05 = 0.0f;
        // The help and stop_button views get this fragment as click listener, and startButton
        // refers to that same stop_button view.
        root = inflater.inflate(R.layout.fragment_timegraph, container, false);
        root.findViewById(R.id.help).setOnClickListener(this);
        root.findViewById(R.id.stop_button).setOnClickListener(this);
        status = root.findViewById(R.id.status);
        status.setText(R.string.disconnected);
        realTimeRate = root.findViewById(R.id.real_time_rate);
        startButton = root.findViewById(R.id.stop_button);
        running = false;
        // Passing true both rebuilds the chart and calls startBLE; the Stop press calls init with
        // false to reset the chart without reconnecting.
        init(root, true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.chronometer));
        // Registered only between onResume and onPause, so band events arriving while the screen
        // is paused do not reach bandEvent.
        BandEventDispatcher.addBandEventListener(this);
        // onStop closes the connection, so it is made again when the screen comes back.
        if (bluetoothGatt == null) startBLE();
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every onStop and ends with the shared connection closed and null, which is why
        // onResume has to call startBLE again.
        stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //This method is used to display the current status of
    //the band on the screen
    @Override
    public void bandEvent(BandEvent event) {
        // Sync start and progress events halt syncing on the band again each time; connection
        // events only change the status text.
        switch (event.event) {
            case SYNC_START:
                if (device != null) device.stop_sync();
                break;
            case SYNC_PROGRESS:
                if (device != null) device.stop_sync();
                break;
            case CONNECTED:
                // The status text is posted through runOnUiThread because Android views may only
                // be changed on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(R.string.syncing);
                    }
                });
                break;
            case DISCONNECTED:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(R.string.status_disconnected);
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Help opens the info dialog; the stop_button press toggles between running and stopped by
        // comparing its label with the literal "Start".
        if (view.getId() == R.id.help) {
            InfoDialog infoDialog = new InfoDialog();
            infoDialog.showDialog(getActivity());
        } else if (view.getId() == R.id.stop_button) {
            if (startButton.getText().equals("Start")) {
                running = true;
                startButton.setText("Stop");
            } else {
                running = false;
                startButton.setText("Start");
                // init resets the chart lists but leaves average36 untouched, so the range check
                // below still sees the average of the run just ended.
                init(root, false);
                // Both bounds are inclusive: an average of 15.0 or -5.0 shows the success dialog,
                // while 15.001 or -5.2 shows the failure dialog.
                if (average36 <= MAX_RATE && average36 >= MIN_RATE) {
                    SuccessDialog successDialog = new SuccessDialog();
                    successDialog.showDialog(getActivity());
                } else {
                    FailureDialog failureDialog = new FailureDialog();
                    failureDialog.showDialog(getActivity());
                }
            }
            // Reached on both Start and Stop. notificationEnabled is cleared so the next
            // descriptor write enables notifications again, pending36 restarts the cycle at the
            // first register, and buttonStart writes the opening command.
            notificationEnabled = false;
            count39 = 0;
            count38 = 0;
            count37 = 0;
            count36 = 0;
            pending39 = false;
            pending38 = false;
            pending37 = false;
            pending36 = true;
            pending05 = false;
            buttonStart();
        }
    }

    // Sends the start command to the device
    private void buttonStart() {
        // Writes 00 AF 01 00. When that write completes, onCharacteristicWrite sees 0x01 at index
        // 2 and sends the 0x03 command that starts the register chain. With no service or
        // connection yet, nothing is written and the label stays as onClick set it.
        if (gattService != null && bluetoothGatt != null) {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("F7C90CBC-6658-4390-B53C-1DE5E1453654"));

            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0xAF);
            byteBuffer.put((byte) 0x01);
            byteBuffer.put((byte) 0x00);

            characteristic.setValue(byteBuffer.array());

            // If the write cannot be queued, plotting is turned off and the label goes back to
            // "Start" on the UI thread, so the next press starts again.
            if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                running = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setText("Start");
                    }
                });
            }
        }
    }

    /**
     * Connects to any device that is already connected to the system over GATT and whose name
     * equals the literal below; devices with other names are ignored.
     */
    private void startBLE() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                device.getName();
                device.getAddress(); // MAC address
            }
        }
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
            for (BluetoothDevice bluetoothDevice : connectedDevices) {
                String deviceName = bluetoothDevice.getName();
                if (deviceName.equals("Hybrid")) {
                    // connectGatt is called once per fragment instance, and again once the shared
                    // connection has been cleared, with auto-connect on. Later calls only ask the
                    // existing connection to reconnect.
                    if (!connectRequested || bluetoothGatt == null) {
                        bluetoothGatt = bluetoothDevice.connectGatt(this.getContext(), true, bluetoothGattCallback);
                    }
                    // connect() runs on every match, either on the connection just opened or on
                    // the existing one, after which connectRequested stops further connectGatt
                    // calls while bluetoothGatt is set.
                    bluetoothGatt.connect();
                    connectRequested = true;
                }
            }
        } catch (NullPointerException nullPointerException) {
            // No context, Bluetooth service or device name available
        }
    }

    private void stop() {
        // Clears the stored readings, sends the 00 AF 02 00 command and then tears down the shared
        // connection.
        average36 = 0.0f;
        value39 = 0.0f;
        value38 = 0.0f;
        value37 = 0.0f;
        value36 = 0.0f;
        value05 = 0.0f;
        //-----------------STOP GATT------------------
        boolean result = false;
        int i = 0;
        if (gattService != null && bluetoothGatt != null) {
            // Retries until a write is queued, with a cap: if all writes return false, i reaches
            // 10 on the tenth pass, result is forced to true and the loop ends after exactly ten
            // attempts.
            do {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("F7C90CBC-6658-4390-B53C-1DE5E1453654"));

                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.put((byte) 0x00);
                byteBuffer.put((byte) 0xAF);
                byteBuffer.put((byte) 0x02);
                byteBuffer.put((byte) 0x00);

                characteristic.setValue(byteBuffer.array());

                result = bluetoothGatt.writeCharacteristic(characteristic);
                i++;
                if (i >= 10) {
                    result = true;
                }
            } while (!result);
        }

        if (bluetoothGatt == null) {
            return;
        }
        // Setting the field to null lets onResume reconnect later and makes the disconnect
        // callback skip its automatic reconnect.
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * The write callback, the notification callback and the descriptor callback feed each other,
     * so every register read is a chain of write, descriptor write, write and notification.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery runs on the shared field rather than the gatt argument, so the
                // two must be the same connection when this fires.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The disconnect is handled on the UI thread. The shared field is closed and
                // replaced with a new auto-connect connection to the same device.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If stop() has already cleared the field, nothing is reopened; otherwise
                        // the old connection is closed and a new auto-connect connection to the
                        // same device replaces it.
                        if (bluetoothGatt != null) {
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                            bluetoothGatt = bluetoothGatt.getDevice().connectGatt(getContext(), true, bluetoothGattCallback);
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            List<BluetoothGattService> services = gatt.getServices();
            // Takes the first UUID in BandUuids.SERVICES that the device offers. When none match,
            // or discovery fails, the static service keeps its earlier value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = null;
                for (UUID uuid : BandUuids.SERVICES) {
                    gattService = gatt.getService(uuid);
                    if (gattService != null) {
                        break;
                    }
                }
                if (gattService != null) {
                    ChronometerFragment.gattService = gattService;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only the four-byte commands continue the chain. The two-byte register writes from
            // writeCharacteristicInDescriptorWrite have length 2 and stop here, so the chain then
            // waits for the notification.
            if (characteristic.getValue().length > 2) {
                // A completed 0x01 command is followed by the 0x03 command; a completed 0x03
                // command, whether after 0x01 or after a notification, selects the next register.
                if (characteristic.getValue()[2] == 0x01) {
                    writeCharacteristicGetStats(characteristic);
                } else if (characteristic.getValue()[2] == 0x03) {
                    // Maps the pending register to the selector byte placed at index 1: 36 to
                    // 0x24, 05 to 0x05, 37 to 0x25, 38 to 0x26 and 39 to 0x27. With no flag set,
                    // nothing further is written.
                    if (pending36) {
                        writeDescriptor(characteristic, 0x24);
                    } else if (pending05) {
                        writeDescriptor(characteristic, 0x05);
                    } else if (pending37) {
                        writeDescriptor(characteristic, 0x25);
                    } else if (pending38) {
                        writeDescriptor(characteristic, 0x26);
                    } else if (pending39) {
                        writeDescriptor(characteristic, 0x27);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notification received from the device
            int size = characteristic.getValue().length;
            // The notification data read by the handler is the characteristic's current value, so
            // its byte 1 names the register being answered.
            writeDescriptorFormOnCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The characteristic still holds the four-byte value set in writeDescriptor, so byte 1
            // is the selector chosen there.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            byte[] data = characteristic.getValue();
            // Each selector is answered with a two-byte write naming its register; for example,
            // selector 0x25 writes 00 37, and the notification later handled for 0x37 carries that
            // register's value.
            if (data[1] == 0x24) {
                writeCharacteristicInDescriptorWrite(characteristic, gatt, new byte[]{(byte) 0x00, (byte) 0x36});
            } else if (data[1] == 0x05) {
                writeCharacteristicInDescriptorWrite(characteristic, gatt, new byte[]{(byte) 0x00, (byte) 0x05});
            } else if (data[1] == 0x25) {
                writeCharacteristicInDescriptorWrite(characteristic, gatt, new byte[]{(byte) 0x00, (byte) 0x37});
            } else if (data[1] == 0x26) {
                writeCharacteristicInDescriptorWrite(characteristic, gatt, new byte[]{(byte) 0x00, (byte) 0x38});
            } else if (data[1] == 0x27) {
                writeCharacteristicInDescriptorWrite(characteristic, gatt, new byte[]{(byte) 0x00, (byte) 0x39});
            }
        }
    };

    /**
     * Writes 00 AF 03 00; its completion makes onCharacteristicWrite pick the next register from
     * the pending flags. Nothing is written once the shared connection is null.
     */
    private void writeCharacteristicGetStats(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0xAF);
            byteBuffer.put((byte) 0x03);
            byteBuffer.put((byte) 0x00);

            characteristic.setValue(byteBuffer.array());

            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    // Selects the register to read and enables notifications
    // on the characteristic.
    private void writeDescriptor(BluetoothGattCharacteristic characteristic, int FLAG) {
        // Places the selector at index 1 of the characteristic value for onDescriptorWrite to read
        // back, then writes the first descriptor to trigger that callback.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);

        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) FLAG);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);

        characteristic.setValue(byteBuffer.array());

        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        // Assumes the notification descriptor is the first one the characteristic lists.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);

        // The descriptor value is set only on the first write after a button press; later cycles
        // rewrite whatever value the descriptor already holds.
        if (!(notificationEnabled)) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            notificationEnabled = true;
        }
        // When the descriptor write cannot be queued, the chain restarts from the 0x01 command.
        // The pending flags are left as they were, so the next 0x03 completion asks for the same
        // register again.
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            buttonStart();
        }
    }

    /**
     * The value is two bytes, so the resulting onCharacteristicWrite fails its length check and
     * does nothing.
     */
    private void writeCharacteristicInDescriptorWrite(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, byte[] formula) {
        characteristic.setValue(formula);
        gatt.writeCharacteristic(characteristic);
    }

    private void writeDescriptorFormOnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        Log.d("ScreenAnalyticsResult", "characteristic.getValue()[0]: " + characteristic.getValue()[0] + " characteristic.getValue()[1]: " + characteristic.getValue()[1] + " characteristic.getValue()[2]: " + characteristic.getValue()[2] + " characteristic.getValue()[3]: " + characteristic.getValue()[3]);
        // Each branch stores its register, moves the pending flag to the next one (36, 05, 37, 38,
        // 39, then back to 36) and writes the 0x03 command to continue the cycle.
        if (characteristic.getValue()[1] == 0x36) {
            pending39 = false;
            pending38 = false;
            pending37 = false;
            pending36 = false;
            pending05 = true;
            // Bytes are passed low-first because convertToFloat takes the low byte at index 0.
            // This keeps byte 2 as the low byte.
            value36 = convertToFloat(new byte[]{characteristic.getValue()[2], characteristic.getValue()[3]});
            writeCharacteristicGetStats(characteristic);
        } else if (characteristic.getValue()[1] == 0x05) {
            pending39 = false;
            pending38 = false;
            pending36 = false;
            pending05 = false;
            pending37 = true;
            // Bytes 2 and 3 form an unsigned little-endian integer, not thousandths: bytes 0x60
            // 0x09 give 0x0960 = 2400, which does not trigger the dialog below, while 0x5F 0x09
            // gives 2399, which does.
            value05 = ((characteristic.getValue()[3] & 0xff) << 8) | (characteristic.getValue()[2]  & 0xff);

            // The low-value case flips the button label and the running flag on the UI thread and
            // shows the low-value dialog, while the register cycle continues.
            if (value05 < 2400) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (startButton.getText().equals("Start")) {
                            running = true;
                            startButton.setText("Stop");
                        } else {
                            running = false;
                            startButton.setText("Start");
                        }
                        LowValueDialog lowValueDialog = new LowValueDialog();
                        lowValueDialog.showDialog(getActivity());
                    }
                });
            }
            writeCharacteristicGetStats(characteristic);
        } else if (characteristic.getValue()[1] == 0x37) {
            pending39 = false;
            pending37 = false;
            pending36 = false;
            pending05 = false;
            pending38 = true;
            value37 = convertToFloat(new byte[]{characteristic.getValue()[2], characteristic.getValue()[3]});
            writeCharacteristicGetStats(characteristic);
        } else if (characteristic.getValue()[1] == 0x38) {
            pending38 = false;
            pending37 = false;
            pending36 = false;
            pending05 = false;
            pending39 = true;
            value38 = convertToFloat(new byte[]{characteristic.getValue()[2], characteristic.getValue()[3]});
            writeCharacteristicGetStats(characteristic);
        } else if (characteristic.getValue()[1] == 0x39) {
            pending39 = false;
            pending38 = false;
            pending37 = false;
            pending05 = false;
            pending36 = true;
            // Only byte 2 is used, read unsigned, so this value ranges from 0 to 255.
            value39 = characteristic.getValue()[2] & 0xff;
            try {
                // Blocks the callback thread for one second, so each full cycle of five registers
                // takes at least a second before the next 0x36 request goes out.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Only value36 is plotted; the other arguments are passed along but addValues draws
            // nothing from them.
            if (running) addValues(value05, value36, value37, value38, value39);
            writeCharacteristicGetStats(characteristic);
        }
    }

    //*****************************************************************************

    private void init(View root, boolean status) {
        // Initialize chart view
        initChart(root);
        // Chart state is rebuilt first so that readings arriving after the connection opens land
        // on fresh lists.
        if (status) startBLE();
    }

    private void initChart(View root) {
        // The chart view is fetched and given a white background once per instance; later calls
        // reuse it.
        if (chart == null) {
            // Gets the chart view from the layout
            chart = root.findViewById(R.id.chart);

            // Sets the background color
            chart.setBackgroundColor(Color.WHITE);
        }
        // Nulling the lists makes generateInitialData start new ones, which restarts the x
        // positions at 0 and empties the rolling average window.
        valuesMax = null;
        valuesMin = null;
        valuesRate = null;
        data = null;
        // Prepares the initial time-graph presentation.
        LineChartData oldChartData = new LineChartData(chart.getLineChartData());
        oldChartData.getLines().clear();
        chart.setLineChartData(oldChartData);
        generateInitialData();
    }

    /**
     * Generates initial data for the time-graph view.
     */
    private void generateInitialData() {
        // Builds three lines: an empty rate line and one-point upper and lower bound lines at
        // MAX_RATE and MIN_RATE.
        List<Line> lines = new ArrayList<Line>();
        // ***************************************************************************************************
        if (valuesRate == null) valuesRate = new ArrayList<PointValue>();

        // Setup the values.
        Line lineRate = new Line(valuesRate);

        // Sets the line
        lineRate.setColor(ChartUtils.COLORS[0]);
        lineRate.setShape(shape);
        lineRate.setCubic(isCubic);
        lineRate.setFilled(isFilled);
        lineRate.setHasLabels(hasLabels);
        lineRate.setHasLabelsOnlyForSelected(hasLabelForSelected);
        lineRate.setHasLines(hasLines);
        lineRate.setHasPoints(false);
        lineRate.setPointColor(ChartUtils.COLORS[0]);

        // Sets the lines
        lines.add(lineRate);
        // *********************************************************************************************************

        // ***************************************************************************************************
        if (valuesMax == null) valuesMax = new ArrayList<PointValue>();

        // Setup the values.
        valuesMax.add(new PointValue(0, MAX_RATE));
        // Seeds the bound at x 0, so after n readings the bound lists hold n+1 points (x 0 to n)
        // while the rate list holds n (x 0 to n-1).
        Line lineMax = new Line(valuesMax);

        // Sets the line
        lineMax.setColor(ChartUtils.COLOR_RED);
        lineMax.setShape(shape);
        lineMax.setCubic(isCubic);
        lineMax.setFilled(isFilled);
        lineMax.setHasLabels(hasLabels);
        lineMax.setHasLabelsOnlyForSelected(hasLabelForSelected);
        lineMax.setHasLines(hasLines);
        lineMax.setHasPoints(false);
        lineMax.setPointColor(ChartUtils.COLOR_RED);

        lines.add(lineMax);
        // *********************************************************************************************************

        // ***************************************************************************************************
        if (valuesMin == null) valuesMin = new ArrayList<PointValue>();

        // Setup the values.
        valuesMin.add(new PointValue(0, MIN_RATE));
        Line lineMin = new Line(valuesMin);

        // Sets the line
        lineMin.setColor(ChartUtils.COLOR_RED);
        lineMin.setShape(shape);
        lineMin.setCubic(isCubic);
        lineMin.setFilled(isFilled);
        lineMin.setHasLabels(hasLabels);
        lineMin.setHasLabelsOnlyForSelected(hasLabelForSelected);
        lineMin.setHasLines(hasLines);
        lineMin.setHasPoints(false);
        lineMin.setPointColor(ChartUtils.COLOR_RED);

        lines.add(lineMin);
        // *********************************************************************************************************

        data = new LineChartData(lines);

        // hasAxes is a field and is always true here, so the else branch only runs if that field
        // is changed.
        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);

        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }

        // Float.NEGATIVE_INFINITY is passed as the chart data's base value.
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);
    }

    /**
     * Appends one rate reading and one point to each bound line, recomputes average36 and replaces
     * the chart data with windows of the newest points.
     */
    private void addValues(float value05, float value36, float value37, float value38, float value39) {
        List<Line> lines = new ArrayList<Line>();
        List<PointValue> valueRate = new ArrayList<PointValue>();
        List<PointValue> valueAmplitude = new ArrayList<PointValue>();
        List<PointValue> valueBeatError = new ArrayList<PointValue>();
        List<PointValue> valueStatus = new ArrayList<PointValue>();
        List<PointValue> valueMax = new ArrayList<PointValue>();
        List<PointValue> valueMin = new ArrayList<PointValue>();
        // ***************************************************************************************************
        if (valuesRate == null) valuesRate = new ArrayList<PointValue>();

        // The x position is the list size before adding, so readings are placed at 0, 1, 2 and so
        // on in arrival order.
        valuesRate.add(new PointValue(valuesRate.size(), value36));
        // The last point shows the average of the last ten rate values
        if (valuesRate.size() >= 10){
            // With ten or more readings, only the newest ten are averaged and drawn.
            float value = 0;
            for (int i = valuesRate.size() - 10; i < valuesRate.size(); i++){
                value += valuesRate.get(i).getY();
            }
            value /= 10;
            average36 = value;
            for (int i = valuesRate.size() - 10; i < valuesRate.size(); i++){
                // The newest point is drawn at the average rather than at its reading. Readings
                // 1.0, 2.0 and 3.0 give an average of 2.0 and are drawn as (0,1.0), (1,2.0),
                // (2,2.0); the stored list keeps 3.0.
                if (i == valuesRate.size() - 1){
                    valueRate.add(new PointValue(valuesRate.get(i).getX(), value));
                }else{
                    valueRate.add(valuesRate.get(i));
                }
            }
        }else{
            float value = 0;
            for (int i = 0; i < valuesRate.size(); i++){
                value += valuesRate.get(i).getY();
            }
            // The list is never empty here, because a point was appended just above, so this
            // divides by at least 1.
            value /= valuesRate.size();
            average36 = value;
            for (int i = 0; i < valuesRate.size(); i++){
                if (i == valuesRate.size() - 1){
                    valueRate.add(new PointValue(valuesRate.get(i).getX(), value));
                }else{
                    valueRate.add(valuesRate.get(i));
                }
            }
        }
        // The average is formatted by plain float concatenation and posted to the UI thread,
        // because this runs on the GATT callback thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                realTimeRate.setText(average36 + " s/j");
            }
        });

        Line lineRate = new Line(valueRate);
        // Sets the line
        lineRate.setColor(ChartUtils.COLORS[0]);
        lineRate.setShape(shape);
        lineRate.setCubic(isCubic);
        lineRate.setFilled(isFilled);
        lineRate.setHasLabels(hasLabels);
        lineRate.setHasLabelsOnlyForSelected(hasLabelForSelected);
        lineRate.setHasLines(hasLines);
        lineRate.setHasPoints(false);
        lineRate.setPointColor(ChartUtils.COLORS[0]);

        lines.add(lineRate);
        // *********************************************************************************************************

        // ***************************************************************************************************
        if (valuesMax == null) valuesMax = new ArrayList<PointValue>();

        // Setup the values.
        valuesMax.add(new PointValue(valuesMax.size(), MAX_RATE));
        // Shows eleven bound points against ten rate points. After 12 readings the bound shows x 2
        // to 12 and the rate x 2 to 11, so the bound starts with the rate and extends one step
        // past it.
        if (valuesMax.size() >= 11){
            for (int i = valuesMax.size() - 11; i < valuesMax.size(); i++){
                valueMax.add(valuesMax.get(i));
            }
        }else{
            for (int i = 0; i < valuesMax.size(); i++){
                valueMax.add(valuesMax.get(i));
            }
        }
        Line lineMax = new Line(valueMax);

        // Sets the line
        lineMax.setColor(ChartUtils.COLOR_RED);
        lineMax.setShape(shape);
        lineMax.setCubic(isCubic);
        lineMax.setFilled(isFilled);
        lineMax.setHasLabels(hasLabels);
        lineMax.setHasLabelsOnlyForSelected(hasLabelForSelected);
        lineMax.setHasLines(hasLines);
        lineMax.setHasPoints(false);
        lineMax.setPointColor(ChartUtils.COLOR_RED);

        lines.add(lineMax);
        // *********************************************************************************************************

        // ***************************************************************************************************
        if (valuesMin == null) valuesMin = new ArrayList<PointValue>();

        // Setup the values.
        valuesMin.add(new PointValue(valuesMin.size(), MIN_RATE));
        // Same eleven-point window as the upper bound, so both red lines always span the same x
        // range.
        if (valuesMin.size() >= 11){
            for (int i = valuesMin.size() - 11; i < valuesMin.size(); i++){
                valueMin.add(valuesMin.get(i));
            }
        }else{
            for (int i = 0; i < valuesMin.size(); i++){
                valueMin.add(valuesMin.get(i));
            }
        }

        Line lineMin = new Line(valueMin);

        // Sets the line
        lineMin.setColor(ChartUtils.COLOR_RED);
        lineMin.setShape(shape);
        lineMin.setCubic(isCubic);
        lineMin.setFilled(isFilled);
        lineMin.setHasLabels(hasLabels);
        lineMin.setHasLabelsOnlyForSelected(hasLabelForSelected);
        lineMin.setHasLines(hasLines);
        lineMin.setHasPoints(false);
        lineMin.setPointColor(ChartUtils.COLOR_RED);

        lines.add(lineMin);
        // *********************************************************************************************************

        data = new LineChartData(lines);

        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);

        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);
    }

    public static float convertToFloat(byte[] array) {
        // Index 0 is the low byte and index 1 the high byte, so {0xE8, 0x03} is 1000. The reading
        // counts thousandths, so 1000 gives 1.0, 1999 gives 1.999 and 65535 gives 65.535.
        int value = ((array[0] & 0xff) | ((array[1] & 0xff) << 8));
        return value / 1000f;
    }

    /**
     * Counts notifications by the register byte at index 1; any other byte value changes no
     * counter.
     */
    private void printCounterFlags(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue()[1] == (byte) 0x36) {
            count36++;
        } else if (characteristic.getValue()[1] == (byte) 0x37) {
            count37++;
        } else if (characteristic.getValue()[1] == (byte) 0x38) {
            count38++;
        } else if (characteristic.getValue()[1] == (byte) 0x39) {
            count39++;
        }
    }

    /**
     * Shows the values from the last completed cycle: value38 with " d", value37 with " ms" and
     * the rate average, all as plain float text.
     */
    public class SuccessDialog {
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.success_dialog);

            Button dialogButton1 = (Button) dialog.findViewById(R.id.ok);
            dialogButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button dialogButton2 = (Button) dialog.findViewById(R.id.retry);
            dialogButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry sets running and the label directly instead of going through onClick,
                    // so no command is written and the pending flags and counters are not reset.
                    if (startButton.getText().equals("Start")) {
                        running = true;
                        startButton.setText("Stop");
                    }
                    dialog.dismiss();
                }
            });

            TextView dialogTempVal = (TextView) dialog.findViewById(R.id.tempVal);
            dialogTempVal.setText(value38 + " d");

            TextView dialogHumVal = (TextView) dialog.findViewById(R.id.humVal);
            dialogHumVal.setText(value37 + " ms");

            TextView dialogPressVal = (TextView) dialog.findViewById(R.id.pressVal);
            dialogPressVal.setText(average36 + "");

            dialog.show();
        }
    }


    /**
     * Same fields and buttons as the success dialog, but inflated from the failure layout; onClick
     * picks it when average36 falls outside the inclusive bounds.
     */
    public class FailureDialog {
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.failure_dialog);

            Button dialogButton1 = (Button) dialog.findViewById(R.id.ok);
            dialogButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button dialogButton2 = (Button) dialog.findViewById(R.id.retry);
            dialogButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (startButton.getText().equals("Start")) {
                        running = true;
                        startButton.setText("Stop");
                    }
                    dialog.dismiss();
                }
            });

            TextView dialogTempVal = (TextView) dialog.findViewById(R.id.tempVal);
            dialogTempVal.setText(value38 + " d");

            TextView dialogHumVal = (TextView) dialog.findViewById(R.id.humVal);
            dialogHumVal.setText(value37 + " ms");

            TextView dialogPressVal = (TextView) dialog.findViewById(R.id.pressVal);
            dialogPressVal.setText(average36 + "");

            dialog.show();
        }
    }

    /**
     * Shown from the low-value branch of the notification handler; its single button only
     * dismisses it.
     */
    public class LowValueDialog {
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.lowvalue_dialog);

            Button dialogButton1 = (Button) dialog.findViewById(R.id.ok);
            dialogButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Opened by the help view; it is not cancelable, so it closes only through its ok button.
     */
    public class InfoDialog {
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.info_dialog);

            Button dialogButton1 = (Button) dialog.findViewById(R.id.ok);
            dialogButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }
    }

}
