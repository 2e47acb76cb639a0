package mylib.data;

/**
 * 番組選択Spinnerの1行分のデータ。
 * id must be a decimal number: ProgramDataAdapter.getItemId parses it.
 */
public class ProgramData {

    private final String id;
    private final String title;
    private final String time;
    private final int img;
    private final String color;
    private final String layoutId;

    /**
     * @param id       番組ID（sys_program_id）
     * @param title    番組名
     * @param time     放送曜日・時間（dayofweek）
     * @param imgResId アイコンのdrawable id（0はアイコン無し）
     * @param colorHex 行の背景色 "#rrggbb"（null、""は白）
     * @param layoutId 投稿画面のレイアウトID（"0"はレイアウト指定無し）
     */
    public ProgramData(String id, String title, String time, int imgResId, String colorHex, String layoutId) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.img = imgResId;
        this.color = colorHex;
        this.layoutId = layoutId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public int getImg() {
        return img;
    }

    public String getColor() {
        return color;
    }

    public String getLayoutId() {
        return layoutId;
    }
}
