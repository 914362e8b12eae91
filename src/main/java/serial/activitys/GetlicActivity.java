/*
 * Shows this device's serial and a QR code built from it, then scans a returned code and writes
 * the license it carries. onCreate sets up the window, binds the views and calls updateQrCode,
 * which must run after initViews because it writes into the bound views and attaches the button
 * listener. Pressing the button opens CaptureActivity under request code 222. onActivityResult
 * checks that code, parses the scanned text, and when a license is stored it returns result 30000
 * and finishes.
 */
package serial.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianju.showpdf.R;
import com.google.zxing.WriterException;

import device.DeviceSerial;

import license.LicenseManager;
import license.SerialNumberHelper;

import logging.LogUtil;

import net.HttpUtil;

import qrcode.QrCodeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import serial.barcodetest.zxing.activity.CaptureActivity;

public class GetlicActivity extends Activity {

  public ImageView qrImage;

  public Button nextButton;
  public TextView serialText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //隐藏标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    //点击外围不消失
    setFinishOnTouchOutside(false);
    // Comes after requestWindowFeature because the title bar can only be removed before content is
    // set.
    setContentView(R.layout.activity_getlic);

    //加载布局组件
    initViews();

    //更新二维码
    updateQrCode();

  }

  public final void initViews() {
    nextButton = findViewById(R.id.bt_next);
    qrImage = findViewById(R.id.iv_qrcode);
    serialText = findViewById(R.id.txtSerial);
  }


  /**
   * The QR payload is the DJSERIAL prefix, then a flag digit, then a body. With a stored license
   * the flag is 1 and the body is whatever HttpUtil.post returns for the license data and current
   * serial, or the exception message if the post fails. Without a license the flag is 0 and the
   * body is the raw serial.
   */
  public final void updateQrCode() {
    SerialNumberHelper serialNumberHelper = new SerialNumberHelper(this);
    String curSid = DeviceSerial.getSerial(serialNumberHelper, this);
    serialText.setText(curSid);
    String sid = "";
    if (LicenseManager.hasLicense()) {
      sid = "DJSERIAL" + "1";
      try {
        List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
        values.add(new BasicNameValuePair("data", LicenseManager.getLicenseData()));
        values.add(new BasicNameValuePair("newId", curSid));
        sid += HttpUtil.post(values);
      } catch (IOException e) {
        e.printStackTrace();
        sid += e.getMessage();
      }
    } else {
      sid = "DJSERIAL" + "0";
      sid += curSid;
    }
    LogUtil.write("GetlicActivity", "", "djserial = " + sid);

    Bitmap mBitmap = null;
    try {
      mBitmap = QrCodeUtil.createQrCode(sid, 350);
    } catch (WriterException e) {
      e.printStackTrace();
    }
    // mBitmap stays null when encoding throws, so that case shows the failure toast and leaves the
    // image unchanged.
    if (mBitmap == null) {
      Toast.makeText(this, "生成二维码失败", Toast.LENGTH_LONG).show();
    } else {
      qrImage.setImageBitmap(mBitmap);
    }

    // The listener is attached on every call, replacing any earlier one.
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(GetlicActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 222);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 222) {
      // Result codes other than RESULT_OK, such as a cancelled scan, fall through with no message.
      if (resultCode == RESULT_OK) {
        Bundle bundle = data.getExtras();
        String djKeyStr = bundle.getString("result");
        LogUtil.write("GetlicActivity", "", "djKeyStr = " + djKeyStr);
        if (TextUtils.isEmpty(djKeyStr) || !djKeyStr.startsWith("DJSERIAL")) {
          Toast.makeText(this, "无效的授权码", Toast.LENGTH_SHORT).show();
          LogUtil.write("GetlicActivity", "", "GetLicActivity result = 无效授权码");
        } else {
          // Drops the eight-character DJSERIAL prefix, then splits on the literal <|> separator.
          // For example, DJSERIALabc<|>xyz gives strs = {abc, xyz}, and any other number of parts
          // is rejected below.
          djKeyStr = djKeyStr.substring(8);
          String[] strs = djKeyStr.split("\\<\\|\\>");
          if (strs.length == 2) {
            SerialNumberHelper serialNumberHelper = new SerialNumberHelper(this);
            String curSid = DeviceSerial.getSerial(serialNumberHelper, this);
            // strs[1] is combined with this device's current serial to form the key, and strs[0]
            // is passed alongside it to writeLicense.
            String newKeyStr = LicenseManager.buildLicenseKey(curSid, strs[1]);
            int rc = LicenseManager.writeLicense(newKeyStr, strs[0]);
            // Only -5 keeps the screen open; every other return code takes the success path.
            if (rc == -5) {
              // 相同的授权信息已存在,本次不再重复写入
              Toast.makeText(this, "相同的授权信息已存在,本次不再重复写入", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(this, "授权写入成功!", Toast.LENGTH_SHORT).show();
              LogUtil.write("GetlicActivity", "", "GetLicActivity result = 30000");
              // The caller receives 30000 as the result code for a written license.
              setResult(30000);
              finish();
            }
          } else {
            Toast.makeText(this, "授权码格式解析失败!", Toast.LENGTH_SHORT).show();
            LogUtil.write("GetlicActivity", "", "GetLicActivity result = 授权码格式解析失败！");
          }
        }
      }
    }
  }
}
