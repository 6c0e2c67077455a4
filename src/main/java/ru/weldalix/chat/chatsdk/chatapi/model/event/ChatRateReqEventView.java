/*
 * Carries the settings of a request to rate a dialog: a base key, its number of gradations and a
 * questionary id, each of which a setter can replace.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.event;

/**
 * Настройки запроса на оценку диалога
 */
public class ChatRateReqEventView {

    private String rateRequestBaseKey; // ключ основы оценки диалога
    private Integer rateRequestBaseGradations; // количество градаций основы оценки диалога
    private Long rateRequestQuestionaryId; // ид анкеты

    /**
     * Only the base key is given here. The gradations and questionary id are boxed and stay null
     * until set, so readers must handle their absence.
     */
    public ChatRateReqEventView(String rateRequestBaseKey) {
        this.rateRequestBaseKey = rateRequestBaseKey;
    }

    public String getRateRequestBaseKey() {
        return rateRequestBaseKey;
    }

    public void setRateRequestBaseKey(String rateRequestBaseKey) {
        this.rateRequestBaseKey = rateRequestBaseKey;
    }

    public Integer getRateRequestBaseGradations() {
        return rateRequestBaseGradations;
    }

    public void setRateRequestBaseGradations(Integer rateRequestBaseGradations) {
        this.rateRequestBaseGradations = rateRequestBaseGradations;
    }

    public Long getRateRequestQuestionaryId() {
        return rateRequestQuestionaryId;
    }

    public void setRateRequestQuestionaryId(Long rateRequestQuestionaryId) {
        this.rateRequestQuestionaryId = rateRequestQuestionaryId;
    }
}
