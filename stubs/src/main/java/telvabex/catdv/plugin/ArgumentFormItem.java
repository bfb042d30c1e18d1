// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

public class ArgumentFormItem {
    public String name;
    public String label;
    public int type;
    public String style;
    public String value;
    public String[] list1;
    public ArgumentFormItem[] items;
    public String[] columns;
    public String[][] rows;

    public ArgumentFormItem(String name, String label, int type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public ArgumentFormItem(String name, int type, String[] list1) {
        this.name = name;
        this.type = type;
        this.list1 = list1;
    }

    public ArgumentFormItem(String name, int type, ArgumentFormItem[] items) {
        this.name = name;
        this.type = type;
        this.items = items;
    }

    public ArgumentFormItem(String name, String label, int type, String style) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
    }

    public ArgumentFormItem(String name, int type, String style, String value) {
        this.name = name;
        this.type = type;
        this.style = style;
        this.value = value;
    }

    public ArgumentFormItem(String name, int type, String style, ArgumentFormItem[] items) {
        this.name = name;
        this.type = type;
        this.style = style;
        this.items = items;
    }

    public ArgumentFormItem(String name, String label, int type, String style, String value) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
        this.value = value;
    }

    public ArgumentFormItem(String name, String label, int type, String style, String[] list1) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
        this.list1 = list1;
    }

    public ArgumentFormItem(String name, String label, int type, String style, ArgumentFormItem[] items) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
        this.items = items;
    }

    public ArgumentFormItem(String name, String label, int type, String style, String value, String[] list1) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
        this.value = value;
        this.list1 = list1;
    }

    public ArgumentFormItem(String name, String label, int type, String style, String[] columns, String[][] rows) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
        this.columns = columns;
        this.rows = rows;
    }
}
