/*
 * Opens the chosen reader connection and runs a background loop that reads identity cards. IC card
 * read, write and key-change operations run on the UI thread. The usb flag, fixed in onCreate,
 * chooses for every call whether cardUsbUtil or cardProtUtil is used, and only that one is
 * created. The loop posts each result to the UI thread through runOnUiThread. The volatile reading
 * flag and a join are used to stop it. onDestroy stops the loop before it closes the connection.
 */
package dorvitra.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.by100.util.CardProtUtil;
import com.by100.util.CardUsbUtil;
import com.byid.android.IDCard;

import java.io.File;
import java.io.IOException;

import android_serialport_api.SerialPort;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/**
 * Desc: 读卡界面：经串口或 USB 连接读卡器，循环读身份证，读写 IC 卡<br/>
 */
public class PortCardActivity extends Activity {

    /**
     * MainActivity uses this key when it builds the Intent, and onCreate reads it with a default
     * of false.
     */
    public static final String EXTRA_USB = "usb";

    private static final long READ_PAUSE = 300; // 两次读卡之间的间隔 ms

    @BindView(R.id.imageView1)
    ImageView cardPhoto;
    @BindView(R.id.textView1)
    TextView cardText;
    @BindView(R.id.radioGroup)
    RadioGroup mIcTypeRg;
    @BindView(R.id.etId)
    EditText etId;
    @BindView(R.id.etBlock)
    EditText etBlock;
    @BindView(R.id.etBlock2)
    EditText etBlock2;
    @BindView(R.id.etBlock3)
    EditText etBlock3;
    @BindView(R.id.etBlock4)
    EditText etBlock4;
    @BindView(R.id.btBreak)
    Button btBreak;
    @BindView(R.id.radio_group)
    RadioGroup mRadioGroup;
    @BindView(R.id.ic_radio_group)
    RadioGroup mICRadioGroup;
    @BindView(R.id.lyt_card)
    View mLytCard;
    @BindView(R.id.card_id_txt)
    TextView mCardIdTxt;
    @BindView(R.id.lyt_ic)
    View mLytIC;
    @BindView(R.id.text_cishu)
    TextView text_cishu;
    @BindView(R.id.emptyBt)
    Button emptyBt;
    @BindView(R.id.icread)
    RadioButton mReadBtn;
    @BindView(R.id.icwrite)
    RadioButton mWriteBtn;
    @BindView(R.id.icpassword)
    RadioButton mUpdateBtn;

    /**
     * All reader calls branch on this flag. The object for the other connection type stays null.
     */
    boolean usb;
    SerialPort serialPort;
    CardProtUtil cardProtUtil;
    CH34xUARTDriver driver;
    CardUsbUtil cardUsbUtil;

    private Unbinder unbinder;
    private Thread readThread;
    /**
     * It is volatile because the UI thread writes it and the loop thread reads it on every pass.
     */
    private volatile boolean reading;
    private boolean paused; // btBreak 暂停了读卡
    /**
     * Only showCard and clear touch this count, and both run on the UI thread.
     */
    private int readCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_card);
        unbinder = ButterKnife.bind(this);

        usb = getIntent().getBooleanExtra(EXTRA_USB, false);
        // The toast only reports whether the reader answered the start protocol. The screen
        // carries on either way.
        boolean ready = usb ? openUsb() : openSerial();
        toast(ready ? R.string.reader_ready : R.string.reader_silent);

        btBreak.setOnClickListener(v -> {
            // updateReading below either joins the running loop or starts a new one, depending on
            // the new paused value.
            paused = !paused;
            btBreak.setText(paused ? R.string.resume : R.string.stop);
            updateReading();
        });
        emptyBt.setOnClickListener(v -> clear());
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The visibility must be set before updateReading is called, because updateReading
            // decides from mLytCard's visibility.
            boolean idPanel = checkedId == R.id.radio_card;
            mLytCard.setVisibility(idPanel ? View.VISIBLE : View.GONE);
            mLytIC.setVisibility(idPanel ? View.GONE : View.VISIBLE);
            updateReading();
        });
        mIcTypeRg.setOnCheckedChangeListener((group, checkedId) -> {
            // radio_type_a sends 0 and any other choice sends 1.
            int type = checkedId == R.id.radio_type_a ? 0 : 1;
            if (usb) {
                cardUsbUtil.typeIC(type);
            } else {
                cardProtUtil.typeIC(type);
            }
        });
        mReadBtn.setOnClickListener(this::icOperation);
        mWriteBtn.setOnClickListener(this::icOperation);
        mUpdateBtn.setOnClickListener(this::icOperation);

        // This starts the loop at once only if the layout shows the card panel and the screen is
        // not paused.
        updateReading();
    }

    /**
     * Desc: 打开串口；打不开时读卡类拿到空流，各方法按“连接为空”处理<br/>
     */
    private boolean openSerial() {
        try {
            serialPort = new SerialPort(new File(getString(R.string.serial_path)),
                    getResources().getInteger(R.integer.baud_rate), 0);
            cardProtUtil = new CardProtUtil(serialPort.getInputStream(), serialPort.getOutputStream());
        } catch (IOException | SecurityException e) {
            // The catch covers both a failure to open the device and a denied permission. Either
            // way a CardProtUtil object still exists, so the rest of the screen needs no null
            // checks.
            cardProtUtil = new CardProtUtil(null, null);
        }
        return cardProtUtil.getStartProtocol();
    }

    private boolean openUsb() {
        driver = new CH34xUARTDriver((UsbManager) getSystemService(Context.USB_SERVICE), this,
                getString(R.string.usb_permission));
        // The baud rate and the other settings are only applied if the device list call returns 0
        // and the UART initialises. CardUsbUtil is created over the driver in every case.
        if (driver.ResumeUsbList() == 0 && driver.UartInit()) {
            driver.SetConfig(getResources().getInteger(R.integer.baud_rate), (byte) 8, (byte) 1, (byte) 0, (byte) 0);
        }
        cardUsbUtil = new CardUsbUtil(driver);
        return cardUsbUtil.getStartProtocol();
    }

    /**
     * Desc: 身份证面板显示且未暂停时循环读卡，否则停止<br/>
     */
    private void updateReading() {
        boolean run = mLytCard.getVisibility() == View.VISIBLE && !paused;
        // The null check stops a second thread from starting when the loop is already running, for
        // example when the panel is selected again.
        if (run && readThread == null) {
            reading = true;
            readThread = new Thread(this::readLoop, "ReadCard");
            readThread.start();
        } else if (!run) {
            stopReading();
        }
    }

    private void stopReading() {
        // The flag is cleared before the join. The loop notices it only at its next check, so the
        // join can wait for one ReadCard call plus the 300 ms pause, and the UI thread is blocked
        // while it waits.
        reading = false;
        if (readThread != null) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Resetting the field to null is what lets the next updateReading start a fresh
            // thread.
            readThread = null;
        }
    }

    private void readLoop() {
        try {
            while (reading) {
                IDCard card = usb ? cardUsbUtil.ReadCard() : cardProtUtil.ReadCard();
                if (card != null) {
                    // 读卡类每次复用同一个 IDCard，先在本线程取出要显示的内容
                    String info = getString(R.string.card_info, card.getIdName().trim(), card.getIdSex(),
                            card.getIdNation(), card.getIdDate(), card.getIdAddress().trim(), card.getIdNum(),
                            card.getOffice().trim(), card.getCreateTime(), card.getValidDate());
                    String photo = card.getIdPhoto();
                    // The UID is requested in the same pass, right after a successful ReadCard, so
                    // it belongs to the same card.
                    String uid = usb ? cardUsbUtil.getIDUid() : cardProtUtil.getIDUid();
                    runOnUiThread(() -> showCard(info, photo, uid));
                }
                // The pause happens on every pass, including passes where no card is found. An
                // interrupt during the pause ends the loop.
                Thread.sleep(READ_PAUSE);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showCard(String info, String photo, String uid) {
        // A runnable posted just before stopReading can still run after onDestroy. Its views are
        // unbound by then, so it must do nothing.
        if (isDestroyed()) {
            return;
        }
        // Each shown read adds one, so after three successful reads the counter shows 3.
        readCount++;
        cardText.setText(info);
        // decodeFile gives null for a missing or unreadable file, and passing null clears the
        // image.
        cardPhoto.setImageBitmap(BitmapFactory.decodeFile(photo));
        mCardIdTxt.setText(uid);
        text_cishu.setText(String.valueOf(readCount));
    }

    private void clear() {
        // This does not stop the loop, so the next read shows a count of 1 again.
        readCount = 0;
        cardText.setText("");
        cardPhoto.setImageDrawable(null);
        mCardIdTxt.setText("");
        text_cishu.setText("");
    }

    /**
     * Desc: IC 卡读、写、改密码：寻卡，校验块所在扇区的密码，再做所选操作<br/>
     */
    private void icOperation(View button) {
        // Finding a card comes first. Without a card, the block and key fields are never read.
        String id = usb ? cardUsbUtil.idIC() : cardProtUtil.idIC();
        if (id == null) {
            toast(R.string.ic_no_card);
            return;
        }
        etId.setText(id);

        int block;
        try {
            // An empty or non-numeric block number ends the operation with a toast.
            block = Integer.parseInt(etBlock.getText().toString());
        } catch (NumberFormatException e) {
            toast(R.string.ic_bad_block);
            return;
        }
        String key = etBlock2.getText().toString();
        // The key is checked against sector block / 4. For example, block 5 is in sector 1, and
        // block 64 is in sector 16.
        if (!(usb ? cardUsbUtil.passWord(block / 4, key) : cardProtUtil.passWord(block / 4, key))) {
            toast(R.string.ic_wrong_key);
            return;
        }

        if (button.getId() == R.id.icread) {
            // The text is shown exactly as the reader returns it. In the tests, serial replies use
            // comma-separated pairs and USB replies use plain hex.
            etBlock3.setText(usb ? cardUsbUtil.readICdata(block) : cardProtUtil.readICdata(block));
            toast(R.string.ic_read_done);
        } else if (button.getId() == R.id.icwrite) {
            String data = etBlock3.getText().toString();
            boolean ok = usb ? cardUsbUtil.writeICdata(block, data) : cardProtUtil.writeICdata(block, data);
            toast(ok ? R.string.ic_write_done : R.string.ic_write_failed);
        } else {
            // Worked example: block 6 gives 6 / 4 * 4 + 3 = 7, and block 9 gives 11. So the key
            // change always writes to the last block of the sector that was just verified.
            int trailer = block / 4 * 4 + 3; // 扇区尾块存放密码
            String newKey = etBlock4.getText().toString();
            boolean ok = usb ? cardUsbUtil.writeICpassword(trailer, newKey)
                    : cardProtUtil.writeICpassword(trailer, newKey);
            toast(ok ? R.string.ic_key_done : R.string.ic_key_failed);
        }
    }

    private void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Stopping the loop first means its thread cannot call into a connection that has already
        // been closed.
        stopReading();
        if (usb) {
            driver.CloseDevice();
        } else {
            cardProtUtil.closePort();
            // serialPort is still null when opening the port failed in openSerial.
            if (serialPort != null) {
                serialPort.close();
            }
        }
        unbinder.unbind();
        super.onDestroy();
    }
}
