package ru.weldalix.chat.chatsdk.audioplayer.presentation.list;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;

/**
 * Элемент списка проигрывания {@link PlayListItemManager}, который можно связать с виджетом {@link PlayerView}.
 */
public interface PlayListItem {
    /**
     * @return идентификатор, уникальный в рамках {@link PlayListItemManager}
     */
    long getId();

    /**
     * Связывает элемент с виджетом.
     */
    void onBind(PlayerView view);

    /**
     * @return связанный виджет или {@code null}
     */
    PlayerView getBoundView();

    /**
     * Отвязывает элемент от виджета.
     */
    void onUnbind();
}
