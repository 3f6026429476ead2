package net.fennora.sytaren.utils;

/**
 * RxJava 不允许发射 null，用它包装可能为 null 的结果
 *
 * @param <T> 结果类型
 */
public class RxJavaNonNull<T> {
    private final T value;

    public RxJavaNonNull() {
        this(null);
    }

    public RxJavaNonNull(T value) {
        this.value = value;
    }

    /**
     * May be null; callers check after unwrapping.
     */
    public T get() {
        return value;
    }
}
