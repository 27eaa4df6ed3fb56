package cz.bririza.invsave.utils;

public class Replacer {

    private final String key;
    private final String data;

    public Replacer(String key, String data) {
        this.key = key;
        this.data = data == null ? "" : data;
    }

    /**
     * The key wrapped as %key%, the form the messages and menus use.
     */
    public String getKey() {
        return "%" + key + "%";
    }

    public String getData() {
        return data;
    }

}
