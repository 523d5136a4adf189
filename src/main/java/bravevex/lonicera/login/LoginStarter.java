package bravevex.lonicera.login;

/**
 * 登录启动器；启动登录时向第三方渠道发起登录请求
 */
public interface LoginStarter {
    /**
     * 启动登录
     */
    void startLogin();
}
