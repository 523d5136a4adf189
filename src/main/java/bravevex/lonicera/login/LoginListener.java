package bravevex.lonicera.login;

/**
 * 登录监听器
 */
public interface LoginListener {
    /**
     * 使用第三方帐号登录成功后，会回调到这里来
     */
    void onLogin(String id, String nickname, String avatar);
}
