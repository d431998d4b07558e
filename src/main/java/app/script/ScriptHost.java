package app.script;

/**
 * 脚本运行环境接口
 */
public interface ScriptHost {
    /**
     * 判断命令是否就绪
     */
    boolean isReady(int cmd);

    /**
     * 获取变量值
     */
    int readValue(int cmd);
}
