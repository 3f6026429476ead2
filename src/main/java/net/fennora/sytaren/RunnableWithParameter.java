package net.fennora.sytaren;

/**
 * 带参数的 Runnable：投递前用 setParameter 设置本次运行的参数
 *
 * @param <T> 参数类型
 */
public interface RunnableWithParameter<T> extends Runnable {

    void setParameter(T parameter);

    /**
     * Returns the value set last by setParameter.
     */
    T getParameter();
}
