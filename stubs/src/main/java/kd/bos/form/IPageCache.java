// Stand-in for the host platform: the text cache of a screen (see PageCache for the in-memory one).
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
