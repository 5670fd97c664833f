// Stand-in for Android's desugared runtime library: the java.util.concurrent map itself.
package j$.util.concurrent;

public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
