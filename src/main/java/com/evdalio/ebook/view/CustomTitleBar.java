/*
 * A title bar view that inflates its own layout of back icon, title and right-side text and icon,
 * fills them from XML attributes and paints a flat #FAFAFA background beneath its children.
 * Callers attach click handlers through the three setter methods, which depend on the views looked
 * up during construction.
 */
package com.evdalio.ebook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdalio.ebook.R;

public class CustomTitleBar extends RelativeLayout {

    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvMore;
    private ImageView ivMore;

    /**
     * Only this two-argument constructor exists, so the bar can be built by XML inflation but not
     * from a bare Context; the listener setters rely on the views it finds.
     */
    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this as the root attaches the layout's views to the bar, so findViewById
        // on the result searches the bar's own children.
        View inflate = LayoutInflater.from(context).inflate(R.layout.title, this);
        ivBack = inflate.findViewById(R.id.iv_back);
        tvTitle = inflate.findViewById(R.id.tv_title);
        tvMore = inflate.findViewById(R.id.tv_more);
        ivMore = inflate.findViewById(R.id.iv_more);
        this.init(context, attrs);
    }


    public void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTitleBar);
        String title = typedArray.getString(R.styleable.CustomTitleBar_titleText);
        // Both icons default to return_back when the attribute is absent; rightFlag defaults to
        // 10, which selects the text.
        int iconLeft = typedArray.getResourceId(R.styleable.CustomTitleBar_leftIcon, R.drawable.return_back);
        int iconRight = typedArray.getResourceId(R.styleable.CustomTitleBar_rightIcon, R.drawable.return_back);
        String textRight = typedArray.getString(R.styleable.CustomTitleBar_rightText);
        int flag = typedArray.getInt(R.styleable.CustomTitleBar_rightFlag, 10);
        typedArray.recycle();
        tvTitle.setText(title);
        ivBack.setImageResource(iconLeft);
        tvMore.setText(textRight);
        ivMore.setImageResource(iconRight);
        // Flag 10 shows the text and 11 shows the icon, while any other value leaves visibility as
        // inflated; in every case the two lines below then set both to GONE.
        if (flag == 10) {
            ivMore.setVisibility(GONE);
            tvMore.setVisibility(VISIBLE);
        } else if (flag == 11) {
            tvMore.setVisibility(GONE);
            ivMore.setVisibility(VISIBLE);
        }

        // 右侧文本与图标目前均隐藏
        tvMore.setVisibility(GONE);
        ivMore.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        //渐变画笔
        Paint paint = new Paint();
        // 线性渐变
        //线性渐变，需指定渐变方向
        //第一个和第二个参数为 线性渐变起始点坐标x，y
        //第三个和第四个参数为 结束点坐标x，y
        //第五个参数 确定渐变颜色集合
        //第六个参数 确定每个颜色的位置
        //第七个参数 确定渐变效果平铺方式
        int[] colors = {Color.parseColor("#FAFAFA"), Color.parseColor("#FAFAFA")};
        float[] positions = {0f, 1f};
        // Both stops are the same colour, so the gradient from top-left to bottom-right paints a
        // solid #FAFAFA; children are drawn after onDraw, so they stay on top.
        LinearGradient lg = new LinearGradient(0, 0, w, h, colors, positions, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        //绘制x,y坐标点开始 到 x,y坐标点结束填充，注意这里为左上角到右下角
        canvas.drawRect(0, 0, w, h, paint);
    }

    public void setLeftIconOnClickListener(View.OnClickListener onClickListener) {
        ivBack.setOnClickListener(onClickListener);
    }

    public void setRightIconOnClickListener(View.OnClickListener onClickListener) {
        ivMore.setOnClickListener(onClickListener);
    }

    public void setRightTextOnClickListener(View.OnClickListener onClickListener) {
        tvMore.setOnClickListener(onClickListener);
    }
}
