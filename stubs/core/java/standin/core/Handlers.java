/*
 * Part of the engine stand-in (see Engine): registers the handlers of every target the stand-in
 * answers.
 */
package standin.core;

final class Handlers {

    private Handlers() {
    }

    static void registerAll() {
        AccountFlow.reset();
        Calls.reset();
        ContactsFlow.reset();
        FilesFlow.reset();
        PasswordsFlow.reset();
        PromptsFlow.reset();
        StartFlow.reset();
        StartFlow.register();
        HistoryFlow.register();
        NotesFlow.register();
        PasswordsFlow.register();
        CalendarFlow.register();
        ContactsFlow.register();
        ChatFlow.register();
        Calls.register();
        AccountFlow.register();
        OptionsFlow.register();
        NewsFlow.register();
        Notify.register();
        PromptsFlow.register();
        FilesFlow.register();
        AudioFlow.register();
        GalleryFlow.register();
    }
}
