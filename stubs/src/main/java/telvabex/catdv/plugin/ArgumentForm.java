// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

public class ArgumentForm {
    public static final int TYPE_LABEL = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_PASSWORD = 3;
    public static final int TYPE_MULTILINE = 4;
    public static final int TYPE_LIST = 5;
    public static final int TYPE_RADIO = 6;
    public static final int TYPE_CHECKBOX = 7;
    public static final int TYPE_BUTTONS = 8;
    public static final int TYPE_SUBMIT = 9;
    public static final int TYPE_HTML = 10;
    public static final int TYPE_DATATABLE = 11;
    public static final int TYPE_TAB = 12;
    public static final int TYPE_PANEL = 13;
    public static final int TYPE_ROW = 14;

    public String title;
    public String style;
    public ArgumentFormItem[] items;

    public ArgumentForm(String title, String style, ArgumentFormItem[] items) {
        this.title = title;
        this.style = style;
        this.items = items;
    }
}
