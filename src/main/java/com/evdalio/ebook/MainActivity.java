/*
 * Main screen: once the sign check passes it connects to the wearable through a NodeHelper. The
 * user can then pick a .txt file, or one may arrive through the launching intent, and the chosen
 * path and a size label are handed to PushActivity. Picking is refused until the connection's
 * success listener sets connectFlag, and pushing is refused until dealFile has stored
 * selectFilePath. nodeHelper and selectUri are static so PushActivity can reuse the same
 * connection and picked URI; nodeHelper is replaced on every onCreate and selectUri on every
 * dealFile call.
 */
package com.evdalio.ebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evdalio.ebook.utils.FileUtils;
import com.evdalio.ebook.utils.MessageUtil;
import com.evdalio.ebook.view.CustomTitleBar;
import com.evdalio.ebook.view.TaskListener;
import com.evdalio.ebook.xiaomi.NodeHelper;
import com.evdalio.ebook.xiaomi.TASK_CODE;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class MainActivity extends BaseActivity {
    /**
     * Set only by dealFile after its 4 MiB check, so a non-null value names a file that passed it.
     */
    private String selectFilePath = null;

    /**
     * Human-readable size label such as "1.50M" or "12.00K", passed to PushActivity alongside the
     * path.
     */
    private String selectFileInfo = null;

    /**
     * True only between a success callback from nodeHelper.init and the next error callback.
     */
    private boolean connectFlag = false;

    /**
     * Null when the file came from checkFile rather than the picker; PushActivity uses it only
     * when reading the path yields no text.
     */
    public static Uri selectUri = null;

    public static final int FILE_SELECT_REQUESTCODE_FROM_ACTIVITY = 1001;

    ImageView imageViewStatus;

    TextView textViewStatus;

    TextView textViewStatusInfo;

    ImageView imageViewEbook;

    TextView textViewName;

    TextView textViewSize;

    /**
     * Replaced on every onCreate, so a recreated activity starts a fresh helper with its own busy
     * state.
     */
    public static NodeHelper nodeHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CustomTitleBar titleBar = findViewById(R.id.titlebar);
        titleBar.setLeftIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.finish();
            }
        });
        imageViewStatus = findViewById(R.id.imageView);

        textViewStatus = findViewById(R.id.textView1);

        textViewStatusInfo = findViewById(R.id.textView2);

        imageViewEbook = findViewById(R.id.imageView4);

        textViewName = findViewById(R.id.textView3);

        textViewSize = findViewById(R.id.textView4);

        Button selectBtn = findViewById(R.id.selectBtn);

        Button selectPush = findViewById(R.id.selectPush);

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!connectFlag) {
                    MessageUtil.showToast(getApplicationContext(), "手环或快应用未准备就绪");
                    return;
                }
                // Accepts any MIME type; the .txt check happens afterwards in onActivityResult, by
                // path suffix.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, FILE_SELECT_REQUESTCODE_FROM_ACTIVITY);
            }


        });

        selectPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //PushActivity
                if (selectFilePath == null || "".equals(selectFilePath)) {
                    MessageUtil.showToast(getApplicationContext(), "请先选择文件");
                } else {
                    Intent intent = new Intent(MainActivity.this, PushActivity.class);
                    intent.putExtra("filePath", selectFilePath);
                    intent.putExtra("fileInfo", selectFileInfo);
                    startActivity(intent);
                }
            }
        });

        textViewStatus.setText("手环连接中");
        textViewStatusInfo.setText("请确保小米运动健康后台运行");

        // Created before checkSign so that initConnect, here and in onResume, always finds a
        // helper.
        nodeHelper = new NodeHelper(getApplicationContext());

        // checkSign both gates the logged-in layout and refreshes the stored t/c/v. onResume
        // repeats this block right after onCreate, so initConnect and checkFile run twice on first
        // start; initConnect returns early whenever nodeHelper reports busy.
        if(checkSign()){
            findViewById(R.id.notlogin).setVisibility(View.GONE);
            findViewById(R.id.login).setVisibility(View.VISIBLE);
            initConnect();
            // A file from the intent is accepted only by its .txt suffix and is passed with a null
            // URI; dealFile then applies the size limit.
            String path = checkFile();
            if(path != null){
                if(path.endsWith(".txt")){
                    dealFile(path,null);
                }else{
                    MessageUtil.showToast(getApplicationContext(), "请选择txt文件");
                }
            }
        }else{
            findViewById(R.id.notlogin).setVisibility(View.VISIBLE);
            findViewById(R.id.login).setVisibility(View.GONE);
        }

        // Runs whether or not checkSign passed.
        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(checkSign()){
            findViewById(R.id.notlogin).setVisibility(View.GONE);
            findViewById(R.id.login).setVisibility(View.VISIBLE);
            initConnect();
            String path = checkFile();
            if(path != null){
                if(path.endsWith(".txt")){
                    dealFile(path,null);
                }else{
                    MessageUtil.showToast(getApplicationContext(), "请选择txt文件");
                }
            }
        }else{
            findViewById(R.id.notlogin).setVisibility(View.VISIBLE);
            findViewById(R.id.login).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while nodeHelper is busy; otherwise starts init with one listener for success
     * and one for failure, and both listeners update the status views.
     */
    private void initConnect() {
        if (nodeHelper.isBusy()) {
            return;
        }
        nodeHelper.init(new TaskListener() {
            @Override
            public void onTaskResult(TASK_CODE code, Object msg) {
                imageViewStatus.setImageResource(R.drawable.success);

                textViewStatus.setText("设备连接成功");
                textViewStatusInfo.setText("设备【" + nodeHelper.nodeName + "】已连接");

                connectFlag = true;
            }
        }, new TaskListener() {
            @Override
            public void onTaskResult(TASK_CODE code, Object msg) {
                connectFlag = false;
                // These three codes are reported as the companion quick app not being installed;
                // every other code shows the helper's own message.
                if (TASK_CODE.NOTINSTALL.equals(code) || TASK_CODE.SEARCH.equals(code) || TASK_CODE.PERMISSION.equals(code)) {
                    imageViewStatus.setImageResource(R.drawable.info);
                    textViewStatus.setText("环间电子书未安装");
                    textViewStatusInfo.setText("请先手动安装快应用【环间电子书】后重启手环");
                    MessageUtil.showToast(getApplicationContext(), "ERROR " + code.getCode() + ":" + "请先手动安装快应用【环间电子书】");
                } else {
                    imageViewStatus.setImageResource(R.drawable.error);
                    textViewStatus.setText("手环连接失败");
                    textViewStatusInfo.setText(code.getMsg());
                    MessageUtil.showToast(getApplicationContext(), "ERROR " + code.getCode() + ":" + code.getMsg());
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored; on RESULT_OK data is used without
        // a null check.
        if (resultCode == RESULT_OK && requestCode == FILE_SELECT_REQUESTCODE_FROM_ACTIVITY) {
            Uri uri = data.getData();
            String path = FileUtils.getRealPath(this, uri);
            if (path != null && path.endsWith(".txt")) {
                dealFile(path,uri);
            } else {
                MessageUtil.showToast(getApplicationContext(), "请选择txt文件");
            }
        }
    }

    /**
     * Rejects files over 4 MiB (4,194,304 bytes); a missing file has length 0 and passes.
     */
    private void dealFile(String path,Uri uri) {
        File file = new File(path);
        long length = file.length();
        if (length > 1024 * 1024 * 4) {
            MessageUtil.showToast(getApplicationContext(), "文件不得大于4M");
            return;
        }
        selectFilePath = path;
        selectUri = uri;
        // Above 400 KiB the size is shown in MiB, otherwise in KiB, both rounded half-up to two
        // places: 1,572,864 bytes gives "1.50M" and 12,288 bytes gives "12.00K".
        if (length > 1024 * 400) {
            selectFileInfo = new BigDecimal(length).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP) + "M";
        } else {
            selectFileInfo = new BigDecimal(length).divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP) + "K";
        }

        imageViewEbook.setImageResource(R.drawable.ebook);

        textViewName.setText(new File(selectFilePath).getName());

        textViewSize.setText(selectFileInfo);
    }
}
