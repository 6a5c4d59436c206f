/*
 * Push screen: it reads the text file named by the filePath extra and shows its name, the fileInfo
 * size label and a preview of up to 300 characters. It then sends the text to the device through
 * the NodeHelper shared from MainActivity. Progress callbacks drive the progress bar until SUCCESS
 * or an error, and either one calls setDone. While nodeHelper reports busy, the back key and the
 * title bar's back icon are blocked, and the bottom button cancels the upload before finishing.
 * The screen is kept on from the start of the push until setDone or onDestroy.
 */
package com.evdalio.ebook;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdalio.ebook.utils.MessageUtil;
import com.evdalio.ebook.utils.TxtUtil;
import com.evdalio.ebook.view.CustomTitleBar;
import com.evdalio.ebook.view.TaskListener;
import com.evdalio.ebook.xiaomi.NodeHelper;
import com.evdalio.ebook.xiaomi.TASK_CODE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PushActivity extends BaseActivity {
    /**
     * Taken from the static MainActivity.nodeHelper, never created here, so it is null unless
     * MainActivity's onCreate has run.
     */
    NodeHelper nodeHelper;
    ImageView imageViewStatus;
    ProgressBar pBar;
    TextView textViewProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        imageViewStatus = findViewById(R.id.imgStatus);
        imageViewStatus.setImageResource(R.drawable.pushing);
        CustomTitleBar titleBar = findViewById(R.id.titlebar);
        titleBar.setLeftIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nodeHelper.isBusy()) {
                    MessageUtil.showToast(getApplicationContext(), "推送中，请勿退出应用");
                } else {
                    PushActivity.this.finish();
                }
            }
        });
        pBar = findViewById(R.id.progressBar);
        pBar.setProgress(0);
        String filePath = getIntent().getStringExtra("filePath");
        String fileInfo = getIntent().getStringExtra("fileInfo");
        TextView textViewName = findViewById(R.id.fileName);
        TextView textViewSize = findViewById(R.id.fileSize);
        TextView textViewPreview = findViewById(R.id.filePreview);
        textViewProcess = findViewById(R.id.textProcess);
        textViewName.setText(new File(filePath).getName());
        textViewSize.setText(fileInfo);
        Button selectBtn = findViewById(R.id.selectBtn);
        nodeHelper = MainActivity.nodeHelper;
        // An empty string is treated as a failed read; the picked URI, if any, is then copied to
        // tmp.txt in the external files directory and read again.
        String text = TxtUtil.getTextFromText(filePath);
        if ("".equals(text)) {
            if(MainActivity.selectUri!=null) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(MainActivity.selectUri);
                    // Integer.MAX_VALUE removes the size cap, so the whole content is loaded into
                    // memory.
                    byte[] byteArray = readBytes(inputStream, Integer.MAX_VALUE); // 将文件内容读入字节数组
                    inputStream.close(); // 关闭输入流
                    File externalFilesDirectory = getExternalFilesDir(null); // 获取应用程序的外部文件存储目录
                    // The fixed name means each fallback overwrites the previous copy; any
                    // exception leaves text empty, so the check below ends onCreate.
                    File file = new File(externalFilesDirectory.getAbsolutePath() + File.separator + "tmp.txt");
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(byteArray); // 将字节数组中的数据写入到文件
                    fos.close(); // 关闭FileOutputStream
                    text = TxtUtil.getTextFromText(file.getAbsolutePath());
                } catch (Exception e) {
                }
            }if("".equals(text)){
                MessageUtil.showToast(getApplicationContext(),"文件读取失败");
                // Returning here skips sending, the button listener and the keep-screen-on flag.
                return;
            }

        }
        try {
            // The return value is unused; an IOException anywhere in this block skips the
            // remaining steps and shows the read-failure toast.
            TxtUtil.getTxtBytes(text, "Unicode");
            if (text.length() > 300) {
                textViewPreview.setText(text.substring(0, 300));
            } else {
                textViewPreview.setText(text);
            }

            // The file name sent is taken from filePath even when the text came from tmp.txt. The
            // success listener handles only PROCESS_PUSH and SUCCESS and ignores any other code.
            nodeHelper.sendFile(text, "/pages/push", new File(filePath).getName(), "internal://mass/", new TaskListener() {
                @Override
                public void onTaskResult(TASK_CODE code, Object msg) {
                    if (TASK_CODE.PROCESS_PUSH.equals(code)) {
                        // For PROCESS_PUSH, msg must be an Integer percentage, or the cast throws.
                        int process = (int) msg;
                        pBar.setProgress(process);
                        textViewProcess.setText("正在推送 " + process + "%");
                    } else if (TASK_CODE.SUCCESS.equals(code)) {
                        MessageUtil.showToast(getApplicationContext(), "推送完成");
                        imageViewStatus.setImageResource(R.drawable.pushsuccess);
                        setDone();
                    }
                }
            }, new TaskListener() {
                @Override
                public void onTaskResult(TASK_CODE code, Object msg) {
                    // Any error ends the push, and the button's next click simply finishes.
                    MessageUtil.showToast(getApplicationContext(), "ERROR " + code.getCode() + ":" + code.getMsg());
                    imageViewStatus.setImageResource(R.drawable.error);
                    setDone();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            MessageUtil.showToast(getApplicationContext(), "文件读取失败");
        }
        // While busy, the upload is cancelled before finishing; after success or failure the
        // button only finishes.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nodeHelper.isBusy()) {
                    nodeHelper.cancelUploadFile();
                    MessageUtil.showToast(getApplicationContext(), "操作已取消");
                    PushActivity.this.finish();
                } else {
                    PushActivity.this.finish();
                }
            }
        });
        // Labelled as a cancel button for the duration of the push; setDone relabels it when the
        // push ends.
        selectBtn.setText("取消");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called on both success and error; clearing the flag lets the screen sleep again.
     */
    private void setDone() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button selectBtn = findViewById(R.id.selectBtn);
        selectBtn.setText("完成");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed while busy so leaving cannot interrupt the push; other keys pass
        // through unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (nodeHelper.isBusy()) {
                MessageUtil.showToast(getApplicationContext(), "推送中，请勿退出应用");
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    @Override
    protected void onDestroy() {
        // Cleared here too, since setDone is never reached after an early return or a thrown
        // IOException.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The helper lives on in MainActivity's static field after this screen closes, so its
        // message listener is removed before super.onDestroy.
        nodeHelper.removeMsgListener();
        super.onDestroy();
    }
}
