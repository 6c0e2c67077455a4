/*
 * Describes a chat account as a mutable bean with an id, a display name, a department, an avatar
 * URL, a robot flag and a role. The role comes from the nested AccountRole enum, where each
 * constant pairs a Russian display description with a short Russian action text. The copy
 * constructor takes over all six fields of another account.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.info;

public class ChatAccount {

    /**
     * Описание роли и действия пользователя
     */
    public enum AccountRole {
        ADMINISTRATOR("Администратор", "Аккаунтинг и настройка"),// администратор
        EXPERT("Эксперт", "Обучение робота"),// эксперт
        SUPER_EXPERT("Супер-эксперт", "Мастер обучения робота"),// старший эксперт
        AUDITOR("Аудитор", "Просмотр журналов"),// аудитор
        SUPERVISOR("Старший оператор", "Оперативный контроль в отделе"),// старший оператор
        OPERATOR("Оператор", "Работа с клиентами");// оператор

        /**
         * Both texts are fixed for each constant and meant for display. AccountRole.valueOf
         * matches the constant names, not these texts.
         */
        private final String description;
        private final String action;

        AccountRole(String description, String action) {
            this.description = description;
            this.action = action;
        }

        public String getDescription() {
            return description;
        }

        public String getAction() {
            return action;
        }
    }

    private long accountId;
    private String showName;
    private String departmentName;
    private String avatarUrl;
    private boolean isRobot;// Признак что автор робот
    private AccountRole role;

    /**
     * Makes a shallow copy: the strings and the role are shared with the source account. Strings
     * and enum constants are immutable, so sharing them keeps the two accounts independent. A null
     * source throws NullPointerException.
     */
    public ChatAccount(ChatAccount account) {
        this.accountId = account.accountId;
        this.showName = account.showName;
        this.departmentName = account.departmentName;
        this.avatarUrl = account.avatarUrl;
        this.isRobot = account.isRobot;
        this.role = account.role;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isRobot() {
        return isRobot;
    }

    public void setRobot(boolean robot) {
        isRobot = robot;
    }

    public AccountRole getRole() {
        return role;
    }

    public void setRole(AccountRole role) {
        this.role = role;
    }
}
