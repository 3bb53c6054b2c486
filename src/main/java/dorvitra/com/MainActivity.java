/*
 * Start screen with two buttons. Both open PortCardActivity, and a boolean extra tells it whether
 * to use the serial port or USB.
 */
package dorvitra.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Desc: 选择读卡器的连接方式：串口或 USB<br/>
 */
public class MainActivity extends Activity {

    @BindView(R.id.button01)
    Button button01;
    @BindView(R.id.button02)
    Button button02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The bound button fields stay null until this call, so the listeners below must be
        // attached after it.
        ButterKnife.bind(this);

        // false selects the serial port and true selects USB. PortCardActivity reads this extra
        // with a default of false.
        button01.setOnClickListener(v -> openReader(false));
        button02.setOnClickListener(v -> openReader(true));
    }

    private void openReader(boolean usb) {
        startActivity(new Intent(this, PortCardActivity.class).putExtra(PortCardActivity.EXTRA_USB, usb));
    }
}
