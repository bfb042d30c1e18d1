// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

public class ArgumentFormItemUpdate {
    public String name;
    public String value;
    public String[][] rows;
    public String[] options;

    public ArgumentFormItemUpdate(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ArgumentFormItemUpdate(String name, String value, String[][] rows) {
        this.name = name;
        this.value = value;
        this.rows = rows;
    }

    public ArgumentFormItemUpdate(String name, String value, String[] options) {
        this.name = name;
        this.value = value;
        this.options = options;
    }
}
