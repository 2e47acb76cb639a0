/*
 * RelativeLayout whose height follows its width: each measure pass derives a height from the given
 * width, writes it into the view's layout params, and passes it down as an AT_MOST cap on
 * children.
 */
package jp.co.valvario.rbcapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class WeatherItemLayout extends RelativeLayout {

    public WeatherItemLayout(Context context) {
        super(context);
    }

    public WeatherItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 高さは幅の黄金比で決める（狭い画面では1.3倍）
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = 0;
        // Example: width 500 is at most 540, so the height is ceil(500 × 0.618 × 1.3) =
        // ceil(401.7) = 402; width 1080 gives ceil(667.44) = 668.
        if (measuredWidth<=540){
            measuredHeight = (int) Math.ceil(measuredWidth *0.618f*1.3f) ;
        }else{
            measuredHeight = (int) Math.ceil(measuredWidth *0.618f) ;
        }

        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = measuredHeight;
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
