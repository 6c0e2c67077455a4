package ru.weldalix.chat.chatsdk.audioplayer.presentation.list;

import androidx.annotation.Nullable;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource;

/**
 * Загрузчик аудио-записи элемента {@link PlayListItem}.
 */
public interface PlayListItemRecordLoader {
    /**
     * @return длительность аудио-записи в миллисекундах
     */
    int getDurationMillis();

    /**
     * Задает слушатель загрузки; {@code null} отключает его.
     */
    void setCallback(@Nullable Callback callback);

    /**
     * Вызывается при нажатии на кнопку проигрывания.
     *
     * @return {@code true}, если запись загружается и проигрывание начнется в {@link Callback#onSuccess(MediaSource)},
     * {@code false}, если запись уже готова к проигрыванию
     */
    boolean onPlayFired();

    /**
     * Вызывается, когда элемент впервые связан с виджетом.
     */
    void onViewFirstTimeBound();

    /**
     * Слушатель загрузки аудио-записи.
     */
    interface Callback {
        void onStartLoad();

        /**
         * Playing starts here when onPlayFired returned true; otherwise this is not where it
         * starts.
         */
        void onSuccess(MediaSource mediaSource);

        void onError(Exception error);
    }
}
