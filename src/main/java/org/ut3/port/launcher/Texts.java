/*
 * Holds the launcher's interface strings as a table with one row per int constant and one column
 * per language, plus helpers that read from it. The column is worked out once, from the stored
 * "language" choice or else from the system locale. It is then kept in a static field until
 * reset() clears it. t() and fmt() look up a row in that column, and fmt() also fills in its
 * placeholders. of() picks the same language out of a localized JSONObject, size() renders byte
 * counts with localized unit names, and failure() turns a Failure's numeric code into one of the
 * E_ messages.
 */
package org.ut3.port.launcher;

import android.content.Context;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The launcher's own interface language. Each string exists once per supported language, in one
 * fixed column (en, ru, de, pl). Localized JSON objects are resolved with the same column.
 */
final class Texts {
    /**
     * Each constant is a row index into TEXTS, so its value must equal the position of its row
     * there. For example, PLAY is 0 and row 0 is {"Play", "Играть", "Spielen", "Graj"}. A new
     * string needs both a new constant and a new row at the matching position.
     */
    static final int PLAY = 0;
    static final int RETURN = 1;
    static final int READY = 2;
    static final int MISSING = 3;
    static final int NOT_FOUND_YET = 4;

    /**
     * The blank-line groups of constants follow the same order as the blank-line groups of rows in
     * TEXTS. Keeping both in step makes it easier to check that an index still points at the
     * intended row.
     */
    static final int GAME_FILES = 5;
    static final int FOLDER = 6;
    static final int ARCHIVE = 7;
    static final int IMPORT_FOLDER = 8;
    static final int IMPORT_ARCHIVE = 9;
    /**
     * The row for FIXED_HINT has no placeholder, so it is read with t() rather than fmt().
     */
    static final int FIXED_HINT = 10;
    static final int SEARCHING = 11;
    static final int READING = 12;
    static final int NOTHING_FOUND = 13;
    static final int IMPORT_TITLE = 14;
    /**
     * IMPORT_BODY's row uses four positional arguments, %1$s to %4$s, in every language. A fmt()
     * call for it must pass four values, or String.format throws MissingFormatArgumentException.
     */
    static final int IMPORT_BODY = 15;
    static final int REPLACE = 16;
    static final int COPY = 17;
    static final int MOVE = 18;
    static final int UNPACK = 19;
    static final int USE_HERE = 20;
    static final int PLAY_FROM_ARCHIVE = 21;
    /**
     * ARCHIVE_STORED's row ends with one %s, where a count or list of the compressed files is
     * placed. That value comes from the caller.
     */
    static final int ARCHIVE_STORED = 22;
    static final int CANCEL = 23;
    static final int OK = 24;
    static final int STOP = 25;
    static final int CONTINUE = 26;
    static final int STOP_ASK = 27;
    /**
     * PROGRESS takes two positional strings. For example, fmt(ctx, PROGRESS, "1.2 GB", "3.4 GB")
     * gives "1.2 GB of 3.4 GB" in the English column.
     */
    static final int PROGRESS = 28;
    static final int DONE = 29;
    /**
     * DELETE_ARCHIVE's row takes three arguments: the folder, the archive name and a size string.
     * Its German row keeps the same %1$s to %3$s numbering, so argument order does not change with
     * language.
     */
    static final int DELETE_ARCHIVE = 30;
    static final int DELETE = 31;
    static final int KEEP = 32;
    static final int INTERRUPTED = 33;
    /**
     * The JOB_ rows are short activity titles without placeholders.
     */
    static final int JOB_UNPACK = 34;
    static final int JOB_COPY = 35;
    static final int JOB_MOVE = 36;
    static final int JOB_CLEAN = 37;
    static final int JOB_INDEX = 38;
    static final int JOB_TEXTURES = 39;

    /**
     * This group holds permission, file-picker and built-in browser strings. Only FREE and
     * HAS_GAME in it carry a %s.
     */
    static final int PERM_FILES = 40;
    static final int ALLOW = 41;
    static final int PERM_LAN = 42;
    static final int PICKER_DISABLED = 43;
    static final int PICKER_MISSING = 44;
    static final int ENABLE = 45;
    static final int BUILTIN = 46;
    static final int ALWAYS_BUILTIN = 47;
    static final int BROWSER_FOLDER = 48;
    static final int BROWSER_ZIP = 49;
    static final int BROWSER_SELECT = 50;
    static final int BROWSER_UP = 51;
    static final int BROWSER_EMPTY = 52;
    static final int BROWSER_DENIED = 53;
    static final int INTERNAL = 54;
    static final int DOWNLOADS = 55;
    /**
     * SPACE's row reads "Storage", a section heading, not a space character.
     */
    static final int FREE = 56;
    static final int HAS_GAME = 57;
    static final int ZIP_STORED = 58;

    static final int RENDERER = 59;
    static final int AVAILABLE = 60;
    static final int UNAVAILABLE = 61;
    static final int GPU = 62;
    /**
     * R_ANDROID's row uses %1$d and %2$d, so both arguments must be integer types. Passing a
     * String makes String.format throw IllegalFormatConversionException.
     */
    static final int R_ANDROID = 63;
    static final int R_LIBRARIES = 64;
    static final int R_VULKAN = 65;
    static final int R_NO_VULKAN = 66;
    /**
     * R_ADRENO mixes two %d values for a range with a %s for the actual GPU text. For example,
     * arguments (600, 700, "Adreno 610") give "needs an Adreno 600–700 GPU; this is Adreno 610".
     */
    static final int R_ADRENO = 67;
    static final int R_CONVERTED = 68;
    /**
     * N_FALLBACK takes three strings: a renderer name, a reason, and the renderer the game starts
     * with instead.
     */
    static final int N_FALLBACK = 69;
    /**
     * In N_FAILED, the second argument is inserted right after "menu" with no space before it. It
     * therefore has to bring its own leading space, as LAST_EXIT's " (%s)" does, or be empty.
     */
    static final int N_FAILED = 70;
    static final int N_APPLIES = 71;

    static final int OPTIONS = 72;
    static final int SKIP_INTRO = 73;
    static final int SPACE = 74;
    static final int CLEAN = 75;
    static final int CLEAN_SCAN = 76;
    static final int CLEAN_NONE = 77;
    /**
     * CLEAN_ASK takes a %1$d file count and a %2$s size, so the count must be an integer type and
     * the size a preformatted string, such as the result of size().
     */
    static final int CLEAN_ASK = 78;
    static final int CLEAN_DONE = 79;

    static final int ABOUT = 80;
    static final int VERSION = 81;
    /**
     * TEX_FOUND takes a %1$d count followed by a %2$s size.
     */
    static final int GITHUB = 82;
    static final int RELEASES = 83;
    static final int LICENSES = 84;
    static final int LANGUAGE = 85;
    static final int SYSTEM_LANGUAGE = 86;
    static final int CHECK_UPDATES = 87;
    static final int CHECKING = 88;
    static final int UP_TO_DATE = 89;
    static final int UPDATE_AVAILABLE = 90;
    static final int DOWNLOAD = 91;
    static final int WHATS_NEW = 92;
    static final int SKIP_VERSION = 93;
    static final int UPDATE_FAILED = 94;
    static final int UPDATE_SIGNER = 95;
    static final int UPDATE_AUTO = 96;
    static final int UPDATE_BANNER = 97;

    static final int TEXTURES = 98;
    static final int TEX_WHY = 99;
    static final int TEX_CONVERT = 100;
    static final int TEX_UNDO = 101;
    static final int TEX_DONE = 102;
    static final int TEX_FOUND = 103;

    static final int E_NOT_ZIP = 104;
    static final int E_SPLIT = 105;
    static final int E_NOT_FOUND = 106;
    static final int E_UNSAFE = 107;
    static final int E_METHOD = 108;
    static final int E_ENCRYPTED = 109;
    static final int E_CORRUPT = 110;
    static final int E_FULL = 111;
    static final int E_READ_ONLY = 112;
    static final int E_IO = 113;
    static final int E_CANCELLED = 114;
    static final int E_REMOTE = 115;
    static final int E_CHANGED = 116;
    static final int E_SPACE = 117;
    static final int E_NO_PATH = 118;
    static final int E_PICKER = 119;

    static final int GB = 120;
    static final int MB = 121;
    /**
     * LAST_EXIT's row is " (%s)" in every column, with a leading space so it can be appended
     * straight after another word.
     */
    static final int LAST_EXIT = 122;
    static final int CRASHED = 123;
    static final int BUILD = 124;
    static final int PERM_NOTIFY = 125;

    static final int TEX_NOTHING = 126;
    static final int NOT_IN_BUILD = 127;
    static final int CHOOSE_PART = 128;
    static final int DOWNLOADING = 129;
    static final int PICKER_DISABLED_BUILTIN = 130;
    static final int PICKER_MISSING_BUILTIN = 131;
    /**
     * KB sits far from GB and MB in the index order. size() reads it by constant, so its position
     * does not matter as long as its row stays at index 132.
     */
    static final int KB = 132;
    static final int NEEDS_FILES_ACCESS = 133;
    static final int REFUSED = 134;
    /**
     * N_FAILED_DEFAULT is the one-argument form of N_FAILED: its single %s also follows "menu"
     * directly.
     */
    static final int N_FAILED_DEFAULT = 135;
    static final int LAN_TITLE = 136;
    static final int LAN_WHY = 137;
    static final int NOT_NOW = 138;
    /**
     * TEX_ESTIMATE takes an approximate %1$d texture count and a %2$s size.
     */
    static final int NOTIFY_TITLE = 139;

    /**
     * The R_ group holds reason texts about the graphics driver. R_ERROR and R_FEATURES embed one
     * %s, R_VULKAN13 embeds the offered version, and N_UNCHECKED takes two renderer names.
     */
    static final int R_UNCHECKED = 140;
    static final int R_CHECKING = 141;
    static final int R_CRASH = 142;
    static final int R_ERROR = 143;
    static final int R_BC = 144;
    static final int R_ROBUSTNESS = 145;
    static final int R_PRESENT = 146;
    static final int R_FEATURES = 147;
    static final int R_NOT_TURNIP = 148;
    static final int R_VULKAN13 = 149;
    static final int R_UNFIT = 150;
    static final int N_UNCHECKED = 151;

    static final int TEX_REMOVE = 152;
    static final int TEX_REMOVE_ASK = 153;
    static final int TEX_GONE = 154;

    /**
     * The TURNIP_ rows and E_TURNIP belong together. Only TURNIP_DRIVER and E_TURNIP take a %s.
     */
    static final int TURNIP_DRIVER = 155;
    static final int TURNIP_BUILTIN = 156;
    static final int TURNIP_CHOOSE = 157;
    static final int TURNIP_RESET = 158;
    static final int TURNIP_COPYING = 159;
    static final int TURNIP_HINT = 160;
    static final int E_TURNIP = 161;

    static final int TEX_SCANNING = 162;
    static final int TEX_RESCAN = 163;
    static final int TEX_ESTIMATE = 164;
    static final int TEX_DXT_YES = 165;
    static final int TEX_DXT_NO = 166;
    static final int TEX_DXT_UNKNOWN = 167;
    static final int TEX_ORIGINALS = 168;
    static final int TEX_STATUS = 169;
    static final int TEX_CHECK_FAILED = 170;

    static final int COPY_DIAGNOSTICS = 171;
    static final int DIAGNOSTICS_COPIED = 172;
    static final int E_CLIPBOARD = 173;
    static final int RETRY_CHECK = 174;
    static final int OTHER_ARCHIVE = 175;

    /**
     * LAST is 175, the highest row index, so TEXTS must hold 176 rows. It has to stay equal to the
     * final constant. Any index above it makes t() throw ArrayIndexOutOfBoundsException.
     */
    static final int LAST = OTHER_ARCHIVE;

    /** The language codes, in column order. */
    static final String[] LANGUAGES = {"en", "ru", "de", "pl"};

    /**
     * Row i belongs to the constant whose value is i, and every row holds exactly four strings
     * ordered as LANGUAGES. A shorter row would throw on lookup for the absent column. Rows
     * containing % patterns are meant for fmt(); t() returns them unformatted, placeholders
     * included.
     */
    private static final String[][] TEXTS = {
            {"Play", "Играть", "Spielen", "Graj"},
            {"Return to the game", "Вернуться в игру", "Zurück zum Spiel", "Wróć do gry"},
            {"Ready to play", "Готово к запуску", "Bereit zum Spielen", "Gotowe do gry"},
            {"Files are missing: %s", "Не хватает файлов: %s", "Es fehlen Dateien: %s", "Brakuje plików: %s"},
            {"Not found yet", "Ещё не найдено", "Noch nicht gefunden", "Jeszcze nie znaleziono"},

            {"Game files", "Файлы игры", "Spieldateien", "Pliki gry"},
            {"Folder…", "Папка…", "Ordner…", "Folder…"},
            {"ZIP archive…", "ZIP-архив…", "ZIP-Archiv…", "Archiwum ZIP…"},
            {"Import from a folder…", "Импорт из папки…", "Aus einem Ordner importieren…", "Importuj z folderu…"},
            {"Import from a ZIP…", "Импорт из ZIP…", "Aus einem ZIP importieren…", "Importuj z ZIP…"},
            {"The port reads this part only from this folder.",
             "Порт читает эту часть только из этой папки.",
             "Der Port liest diesen Teil nur aus diesem Ordner.",
             "Port czyta tę część tylko z tego folderu."},
            {"Looking for the game…", "Ищу игру…", "Suche das Spiel…", "Szukam gry…"},
            {"Reading the archive…", "Читаю архив…", "Lese das Archiv…", "Czytam archiwum…"},
            {"No game files were found there.", "Там не найдено файлов игры.",
             "Dort wurden keine Spieldateien gefunden.", "Nie znaleziono tam plików gry."},
            {"Import the game files?", "Импортировать файлы игры?", "Spieldateien importieren?", "Zaimportować pliki gry?"},
            {"%1$s\n%2$s → %3$s\nFree there: %4$s",
             "%1$s\n%2$s → %3$s\nСвободно там: %4$s",
             "%1$s\n%2$s → %3$s\nDort frei: %4$s",
             "%1$s\n%2$s → %3$s\nWolne miejsce: %4$s"},
            {"The folder already holds files; they are replaced.",
             "В папке уже есть файлы — они будут заменены.",
             "Der Ordner enthält bereits Dateien; sie werden ersetzt.",
             "Folder zawiera już pliki — zostaną zastąpione."},
            {"Copy", "Скопировать", "Kopieren", "Kopiuj"},
            {"Move", "Переместить", "Verschieben", "Przenieś"},
            {"Unpack", "Распаковать", "Entpacken", "Rozpakuj"},
            {"Use this folder", "Использовать эту папку", "Diesen Ordner verwenden", "Użyj tego folderu"},
            {"Play from the archive", "Играть из архива", "Aus dem Archiv spielen", "Graj z archiwum"},
            {"The archive's files are not compressed: the game can read it as it is, without unpacking. Keep the archive where it is. Compressed files beside it: %s.",
             "Файлы архива не сжаты: игра может читать его как есть, без распаковки. Не перемещайте архив. Сжатых файлов, которые будут распакованы рядом: %s.",
             "Die Dateien im Archiv sind nicht komprimiert: Das Spiel kann es ohne Entpacken lesen. Lassen Sie das Archiv, wo es ist. Komprimierte Dateien, die daneben entpackt werden: %s.",
             "Pliki archiwum nie są skompresowane: gra może czytać je bez rozpakowywania. Nie przenoś archiwum. Skompresowane pliki rozpakowane obok: %s."},
            {"Cancel", "Отмена", "Abbrechen", "Anuluj"},
            {"OK", "OK", "OK", "OK"},
            {"Stop", "Прервать", "Stoppen", "Przerwij"},
            {"Continue", "Продолжить", "Fortsetzen", "Kontynuuj"},
            {"Stop? What was done so far is removed.", "Прервать? Сделанное будет удалено.",
             "Stoppen? Bisher Erledigtes wird entfernt.", "Przerwać? Dotychczasowa praca zostanie usunięta."},
            {"%1$s of %2$s", "%1$s из %2$s", "%1$s von %2$s", "%1$s z %2$s"},
            {"Done", "Готово", "Fertig", "Gotowe"},
            {"The game files are in %1$s.\n\nDelete the archive %2$s (%3$s)?",
             "Файлы игры в папке %1$s.\n\nУдалить архив %2$s (%3$s)?",
             "Die Spieldateien liegen in %1$s.\n\nDas Archiv %2$s (%3$s) löschen?",
             "Pliki gry są w %1$s.\n\nUsunąć archiwum %2$s (%3$s)?"},
            {"Delete", "Удалить", "Löschen", "Usuń"},
            {"Keep", "Оставить", "Behalten", "Zachowaj"},
            {"The last import was interrupted; its leftovers are removed.",
             "Прошлый импорт прервался — его остатки удалены.",
             "Der letzte Import wurde unterbrochen; seine Reste wurden entfernt.",
             "Poprzedni import został przerwany — jego pozostałości usunięto."},
            {"Unpacking", "Распаковка", "Entpacken", "Rozpakowywanie"},
            {"Copying", "Копирование", "Kopieren", "Kopiowanie"},
            {"Moving", "Перемещение", "Verschieben", "Przenoszenie"},
            {"Removing files", "Удаление файлов", "Dateien entfernen", "Usuwanie plików"},
            {"Preparing the archive", "Подготовка архива", "Archiv vorbereiten", "Przygotowanie archiwum"},
            {"Converting textures", "Конвертация текстур", "Texturen konvertieren", "Konwersja tekstur"},

            {"The game reads its files from the device's storage: allow access to all files.",
             "Игра читает свои файлы из памяти устройства: разрешите доступ ко всем файлам.",
             "Das Spiel liest seine Dateien aus dem Gerätespeicher: Erlauben Sie den Zugriff auf alle Dateien.",
             "Gra czyta swoje pliki z pamięci urządzenia: zezwól na dostęp do wszystkich plików."},
            {"Allow", "Разрешить", "Erlauben", "Zezwól"},
            {"Network games over Wi-Fi (LAN) need access to devices on the local network.",
             "Для сетевой игры по Wi-Fi (LAN) нужен доступ к устройствам в локальной сети.",
             "Netzwerkspiele über WLAN (LAN) brauchen Zugriff auf Geräte im lokalen Netzwerk.",
             "Gra sieciowa przez Wi-Fi (LAN) wymaga dostępu do urządzeń w sieci lokalnej."},
            {"The system file picker (Files) is turned off on this device.",
             "Системный выбор файлов («Файлы») отключён на этом устройстве.",
             "Die Dateiauswahl des Systems („Dateien“) ist auf diesem Gerät deaktiviert.",
             "Systemowy wybór plików („Pliki”) jest wyłączony na tym urządzeniu."},
            {"This device has no system file picker.", "На устройстве нет системного выбора файлов.",
             "Dieses Gerät hat keine Dateiauswahl des Systems.", "To urządzenie nie ma systemowego wyboru plików."},
            {"Turn on", "Включить", "Aktivieren", "Włącz"},
            {"Built-in browser", "Встроенный браузер", "Eingebauter Browser", "Wbudowana przeglądarka"},
            {"Always use the built-in file browser",
             "Всегда использовать встроенный браузер файлов",
             "Immer den eingebauten Dateibrowser verwenden",
             "Zawsze używaj wbudowanej przeglądarki plików"},
            {"Choose a folder", "Выберите папку", "Ordner wählen", "Wybierz folder"},
            {"Choose a ZIP archive", "Выберите ZIP-архив", "ZIP-Archiv wählen", "Wybierz archiwum ZIP"},
            {"Choose this folder", "Выбрать эту папку", "Diesen Ordner wählen", "Wybierz ten folder"},
            {"Up", "Вверх", "Nach oben", "W górę"},
            {"The folder is empty", "Папка пуста", "Der Ordner ist leer", "Folder jest pusty"},
            {"No access to this folder.", "Нет доступа к этой папке.", "Kein Zugriff auf diesen Ordner.",
             "Brak dostępu do tego folderu."},
            {"Internal storage", "Внутренняя память", "Interner Speicher", "Pamięć wewnętrzna"},
            {"Downloads", "Загрузки", "Downloads", "Pobrane"},
            {"%s free", "свободно %s", "%s frei", "wolne: %s"},
            {"game files: %s", "файлы игры: %s", "Spieldateien: %s", "pliki gry: %s"},
            {"not compressed: playable without unpacking",
             "без сжатия: можно играть без распаковки",
             "nicht komprimiert: ohne Entpacken spielbar",
             "bez kompresji: można grać bez rozpakowywania"},

            {"Renderer", "Отрисовка", "Renderer", "Renderer"},
            {"available", "доступно", "verfügbar", "dostępny"},
            {"unavailable", "недоступно", "nicht verfügbar", "niedostępny"},
            {"GPU: %1$s · Vulkan %2$s", "Видеочип: %1$s · Vulkan %2$s",
             "GPU: %1$s · Vulkan %2$s", "GPU: %1$s · Vulkan %2$s"},
            {"needs Android %1$d or newer (this is API %2$d)",
             "нужен Android %1$d или новее (здесь API %2$d)",
             "benötigt Android %1$d oder neuer (hier API %2$d)",
             "wymaga Androida %1$d lub nowszego (tu API %2$d)"},
            {"this build lacks %s", "в этой сборке нет %s", "in diesem Build fehlt %s",
             "w tej wersji brakuje %s"},
            {"the system driver offers Vulkan %1$s; %2$s is needed",
             "системный драйвер даёт Vulkan %1$s, а нужен %2$s",
             "der Systemtreiber bietet Vulkan %1$s; %2$s wird benötigt",
             "sterownik systemu oferuje Vulkan %1$s; potrzebny jest %2$s"},
            {"no Vulkan driver", "нет драйвера Vulkan", "kein Vulkan-Treiber", "brak sterownika Vulkan"},
            {"needs an Adreno %1$d–%2$d GPU; this is %3$s",
             "нужен видеочип Adreno %1$d–%2$d, здесь %3$s",
             "benötigt eine Adreno-GPU %1$d–%2$d; hier %3$s",
             "wymaga GPU Adreno %1$d–%2$d; tu %3$s"},
            {"cannot read the converted textures", "не читает сконвертированные текстуры",
             "kann die konvertierten Texturen nicht lesen", "nie odczyta skonwertowanych tekstur"},
            {"%1$s is unavailable here (%2$s): the game starts with %3$s.",
             "%1$s здесь недоступен (%2$s): игра запустится с %3$s.",
             "%1$s ist hier nicht verfügbar (%2$s): Das Spiel startet mit %3$s.",
             "%1$s jest tu niedostępny (%2$s): gra uruchomi się z %3$s."},
            {"The last start with %1$s did not reach the menu%2$s. If the game does not start, choose %3$s.",
             "Прошлый запуск с %1$s не дошёл до меню%2$s. Если игра не запускается, выберите %3$s.",
             "Der letzte Start mit %1$s erreichte das Menü nicht%2$s. Startet das Spiel nicht, wählen Sie %3$s.",
             "Ostatnie uruchomienie z %1$s nie dotarło do menu%2$s. Jeśli gra się nie uruchamia, wybierz %3$s."},
            {"The choice applies from the next start.", "Выбор применяется со следующего запуска.",
             "Die Auswahl gilt ab dem nächsten Start.", "Wybór obowiązuje od następnego uruchomienia."},

            {"Options", "Параметры", "Optionen", "Opcje"},
            {"Skip the opening videos", "Пропускать вступительные ролики", "Intro-Videos überspringen",
             "Pomijaj filmy wprowadzające"},
            {"Storage", "Место", "Speicher", "Miejsce"},
            {"Remove files the game does not use…", "Удалить файлы, которые игра не использует…",
             "Vom Spiel nicht genutzte Dateien entfernen…", "Usuń pliki, których gra nie używa…"},
            {"Counting…", "Подсчёт…", "Zähle…", "Liczenie…"},
            {"Nothing to remove.", "Удалять нечего.", "Nichts zu entfernen.", "Nie ma nic do usunięcia."},
            {"Remove %1$d files (%2$s)? Saves and settings stay.",
             "Удалить файлов: %1$d (%2$s)? Сохранения и настройки останутся.",
             "%1$d Dateien (%2$s) entfernen? Spielstände und Einstellungen bleiben.",
             "Usunąć plików: %1$d (%2$s)? Zapisy i ustawienia zostaną."},
            {"Freed: %s", "Освобождено: %s", "Freigegeben: %s", "Zwolniono: %s"},

            {"About", "О порте", "Über den Port", "O porcie"},
            {"Version %s", "Версия %s", "Version %s", "Wersja %s"},
            {"GitHub", "GitHub", "GitHub", "GitHub"},
            {"Releases", "Релизы", "Releases", "Wydania"},
            {"Licenses", "Лицензии", "Lizenzen", "Licencje"},
            {"Language", "Язык", "Sprache", "Język"},
            {"System", "Системный", "System", "Systemowy"},
            {"Check for updates", "Проверить обновления", "Nach Updates suchen", "Sprawdź aktualizacje"},
            {"Checking…", "Проверяю…", "Prüfe…", "Sprawdzam…"},
            {"This is the latest version.", "Это последняя версия.", "Das ist die neueste Version.",
             "To najnowsza wersja."},
            {"Version %1$s is available (installed: %2$s).",
             "Доступна версия %1$s (установлена %2$s).",
             "Version %1$s ist verfügbar (installiert: %2$s).",
             "Dostępna jest wersja %1$s (zainstalowana: %2$s)."},
            {"Download", "Скачать", "Herunterladen", "Pobierz"},
            {"What's new", "Что нового", "Neuigkeiten", "Co nowego"},
            {"Skip this version", "Пропустить эту версию", "Diese Version überspringen", "Pomiń tę wersję"},
            {"Could not check for updates: %s", "Не удалось проверить обновления: %s",
             "Update-Prüfung fehlgeschlagen: %s", "Nie udało się sprawdzić aktualizacji: %s"},
            {"This release is signed with another key: it cannot be installed over this one. Back up your saves before reinstalling.",
             "Этот релиз подписан другим ключом: поверх текущей версии он не установится. Перед переустановкой сохраните сохранения.",
             "Dieses Release ist mit einem anderen Schlüssel signiert und lässt sich nicht darüber installieren. Sichern Sie vor einer Neuinstallation Ihre Spielstände.",
             "To wydanie jest podpisane innym kluczem: nie zainstaluje się na obecnej wersji. Przed ponowną instalacją zrób kopię zapisów."},
            {"Check for updates automatically", "Проверять обновления автоматически",
             "Automatisch nach Updates suchen", "Automatycznie sprawdzaj aktualizacje"},
            {"Port update %s is available: see the launcher.",
             "Доступно обновление порта %s — подробности в лаунчере.",
             "Port-Update %s ist verfügbar: Details im Launcher.",
             "Dostępna aktualizacja portu %s — szczegóły w launcherze."},

            {"Textures", "Текстуры", "Texturen", "Tekstury"},
            {"Optional conversion to ASTC or ETC2 can reduce loading pauses and video memory use. Originals are kept; the conversion can be removed.",
             "Предварительная конвертация в ASTC или ETC2 может уменьшить паузы загрузки и расход видеопамяти. Оригиналы сохраняются; конвертацию можно удалить.",
             "Die optionale Konvertierung in ASTC oder ETC2 kann Ladepausen und Grafikspeicherbedarf verringern. Originale bleiben erhalten; die Konvertierung kann entfernt werden.",
             "Opcjonalna konwersja do ASTC lub ETC2 może zmniejszyć przerwy przy wczytywaniu i zużycie pamięci wideo. Oryginały zostają; konwersję można usunąć."},
            {"Convert to %s", "Сконвертировать в %s", "In %s konvertieren", "Konwertuj do %s"},
            {"Delete the converted textures", "Удалить сконвертированные текстуры",
             "Konvertierte Texturen löschen", "Usuń skonwertowane tekstury"},
            {"Converted to %1$s: %2$s.", "Сконвертировано в %1$s: %2$s.",
             "In %1$s konvertiert: %2$s.", "Skonwertowano do %1$s: %2$s."},
            {"Textures to convert: %1$d (%2$s).", "Текстур для конвертации: %1$d (%2$s).",
             "Zu konvertierende Texturen: %1$d (%2$s).", "Tekstur do konwersji: %1$d (%2$s)."},

            {"This is not a ZIP archive, or it is damaged.", "Это не ZIP-архив, или он повреждён.",
             "Das ist kein ZIP-Archiv, oder es ist beschädigt.", "To nie jest archiwum ZIP albo jest uszkodzone."},
            {"The archive is split into parts: join them into one ZIP.",
             "Архив разбит на части: соберите его в один ZIP.",
             "Das Archiv ist in Teile aufgeteilt: Fügen Sie sie zu einem ZIP zusammen.",
             "Archiwum jest podzielone na części: połącz je w jeden ZIP."},
            {"No game files were found in it.", "В нём не найдено файлов игры.",
             "Darin wurden keine Spieldateien gefunden.", "Nie znaleziono w nim plików gry."},
            {"The archive has a path leading out of its folder: %s",
             "В архиве есть путь, ведущий за пределы его папки: %s",
             "Das Archiv enthält einen Pfad, der aus seinem Ordner führt: %s",
             "Archiwum zawiera ścieżkę wychodzącą poza jego folder: %s"},
            {"The archive is packed with %s; a ZIP packed with Deflate, Deflate64 or not packed is needed.",
             "Архив сжат методом %s; нужен ZIP со сжатием Deflate, Deflate64 или без сжатия.",
             "Das Archiv ist mit %s gepackt; nötig ist ein ZIP mit Deflate, Deflate64 oder ohne Kompression.",
             "Archiwum spakowano metodą %s; potrzebny jest ZIP z kompresją Deflate, Deflate64 lub bez kompresji."},
            {"The archive is encrypted.", "Архив зашифрован.", "Das Archiv ist verschlüsselt.",
             "Archiwum jest zaszyfrowane."},
            {"%s came out damaged (CRC): the archive is damaged.",
             "%s распаковался с ошибкой (CRC): архив повреждён.",
             "%s ist beschädigt (CRC): Das Archiv ist beschädigt.",
             "%s jest uszkodzony (CRC): archiwum jest uszkodzone."},
            {"The storage ran out of space.", "В хранилище кончилось место.", "Der Speicher ist voll.",
             "Zabrakło miejsca w pamięci."},
            {"The app cannot write there (%s): choose a folder in the device's storage.",
             "Приложение не может писать туда (%s): выберите папку в памяти устройства.",
             "Die App kann dort nicht schreiben (%s): Wählen Sie einen Ordner im Gerätespeicher.",
             "Aplikacja nie może tam zapisywać (%s): wybierz folder w pamięci urządzenia."},
            {"Error: %s", "Ошибка: %s", "Fehler: %s", "Błąd: %s"},
            {"Stopped; nothing was changed.", "Остановлено; ничего не изменено.",
             "Gestoppt; nichts wurde geändert.", "Zatrzymano; nic nie zmieniono."},
            {"This file is not on the device (a cloud?): copy it to the device first.",
             "Этого файла нет на устройстве (облако?): сначала скопируйте его на устройство.",
             "Diese Datei ist nicht auf dem Gerät (Cloud?): Kopieren Sie sie zuerst auf das Gerät.",
             "Tego pliku nie ma na urządzeniu (chmura?): najpierw skopiuj go na urządzenie."},
            {"Some files changed while working; nothing was removed.",
             "Часть файлов изменилась во время работы — ничего не удалено.",
             "Einige Dateien haben sich währenddessen geändert; nichts wurde entfernt.",
             "Część plików zmieniła się w trakcie — nic nie usunięto."},
            {"Not enough space: %1$s needed, %2$s free.", "Не хватает места: нужно %1$s, свободно %2$s.",
             "Nicht genug Platz: %1$s nötig, %2$s frei.", "Za mało miejsca: potrzeba %1$s, wolne %2$s."},
            {"This is not in the device's storage (a cloud?): choose a folder on the device.",
             "Это не в памяти устройства (облако?): выберите папку на устройстве.",
             "Das liegt nicht im Gerätespeicher (Cloud?): Wählen Sie einen Ordner auf dem Gerät.",
             "To nie jest w pamięci urządzenia (chmura?): wybierz folder na urządzeniu."},
            {"The file picker could not be opened: %s", "Не удалось открыть выбор файлов: %s",
             "Die Dateiauswahl ließ sich nicht öffnen: %s", "Nie udało się otworzyć wyboru plików: %s"},
            {"GB", "ГБ", "GB", "GB"},
            {"MB", "МБ", "MB", "MB"},
            {" (%s)", " (%s)", " (%s)", " (%s)"},
            {"the game crashed", "игра упала", "das Spiel ist abgestürzt", "gra uległa awarii"},
            {"build %s", "сборка %s", "Build %s", "kompilacja %s"},
            {"Android will ask to allow notifications: they show the progress of this work while the launcher is in the background.",
             "Android спросит разрешение на уведомления: в них виден ход работы, пока лаунчер свёрнут.",
             "Android fragt nach Benachrichtigungen: Sie zeigen den Fortschritt dieser Arbeit, solange der Launcher im Hintergrund ist.",
             "Android zapyta o zgodę na powiadomienia: pokazują postęp tej pracy, gdy launcher jest w tle."},
            {"There are no textures to convert.", "Текстур для конвертации нет.",
             "Es gibt keine Texturen zu konvertieren.", "Nie ma tekstur do konwersji."},
            {"This game is not available in the installed build.",
             "Эта игра недоступна в установленной сборке.",
             "Dieses Spiel ist im installierten Build nicht verfügbar.",
             "Ta gra nie jest dostępna w zainstalowanej wersji."},
            {"Where are these files?", "Где лежат эти файлы?", "Wo liegen diese Dateien?",
             "Gdzie są te pliki?"},
            {"Downloading %s", "Загрузка %s", "Lade %s herunter", "Pobieranie %s"},
            {"The system file picker (Files) is turned off on this device. The built-in browser is used instead.",
             "Системный выбор файлов («Файлы») отключён на этом устройстве. Вместо него используется встроенный браузер.",
             "Die Dateiauswahl des Systems („Dateien“) ist auf diesem Gerät deaktiviert. Stattdessen wird der eingebaute Browser verwendet.",
             "Systemowy wybór plików („Pliki”) jest wyłączony na tym urządzeniu. Zamiast niego używana jest wbudowana przeglądarka."},
            {"This device has no system file picker. The built-in browser is used instead.",
             "На устройстве нет системного выбора файлов. Вместо него используется встроенный браузер.",
             "Dieses Gerät hat keine Dateiauswahl des Systems. Stattdessen wird der eingebaute Browser verwendet.",
             "To urządzenie nie ma systemowego wyboru plików. Zamiast niego używana jest wbudowana przeglądarka."},
            {"KB", "КБ", "KB", "KB"},
            {"Needs access to all files", "Нужен доступ ко всем файлам",
             "Zugriff auf alle Dateien nötig", "Wymaga dostępu do wszystkich plików"},
            {"The last start stopped before the game began: %s",
             "Прошлый запуск остановился до начала игры: %s",
             "Der letzte Start brach vor Spielbeginn ab: %s",
             "Ostatnie uruchomienie zatrzymało się przed startem gry: %s"},
            {"The last start did not reach the menu%s.",
             "Прошлый запуск не дошёл до меню%s.",
             "Der letzte Start erreichte das Menü nicht%s.",
             "Ostatnie uruchomienie nie dotarło do menu%s."},
            {"Network games (LAN)", "Сетевая игра (LAN)", "Netzwerkspiele (LAN)", "Gra sieciowa (LAN)"},
            {"To find network games on your Wi-Fi (LAN) and join them, the game needs access to devices on the local network. Android asks for it as \"Nearby devices\"; the game does not use your location. Without it the game still starts, only without LAN games; you can allow it later on the launcher's card.",
             "Чтобы находить сетевые игры в вашей сети Wi-Fi (LAN) и подключаться к ним, игре нужен доступ к устройствам в локальной сети. Android спросит его как «Устройства поблизости»; местоположение игра не использует. Без разрешения игра тоже запустится, только без игры по LAN; разрешить можно позже на карточке лаунчера.",
             "Um Netzwerkspiele in Ihrem WLAN (LAN) zu finden und ihnen beizutreten, braucht das Spiel Zugriff auf Geräte im lokalen Netzwerk. Android fragt danach als „Geräte in der Nähe“; Ihren Standort verwendet das Spiel nicht. Ohne die Erlaubnis startet das Spiel trotzdem, nur ohne LAN-Spiele; Sie können sie später auf der Karte im Launcher erlauben.",
             "Aby znajdować gry sieciowe w twojej sieci Wi-Fi (LAN) i do nich dołączać, gra potrzebuje dostępu do urządzeń w sieci lokalnej. Android zapyta o to jako „Urządzenia w pobliżu”; gra nie używa twojej lokalizacji. Bez tej zgody gra też się uruchomi, tylko bez gry przez LAN; możesz zezwolić później na karcie launchera."},
            {"Not now", "Не сейчас", "Nicht jetzt", "Nie teraz"},
            {"Progress notifications", "Уведомления о ходе работы",
             "Fortschrittsbenachrichtigungen", "Powiadomienia o postępie"},

            {"not checked on this device yet", "ещё не проверен на этом устройстве",
             "auf diesem Gerät noch nicht geprüft", "jeszcze nie sprawdzony na tym urządzeniu"},
            {"checking the graphics driver…", "проверяю видеодрайвер…",
             "Grafiktreiber wird geprüft…", "sprawdzam sterownik grafiki…"},
            {"the driver check crashed", "проверка драйвера завершилась сбоем",
             "die Treiberprüfung ist abgestürzt", "sprawdzanie sterownika uległo awarii"},
            {"Vulkan is unavailable: %s", "Vulkan недоступен: %s",
             "Vulkan ist nicht verfügbar: %s", "Vulkan jest niedostępny: %s"},
            {"the GPU cannot sample BC (DXT) compressed textures, the format of the game's textures",
             "видеочип не читает сжатые текстуры BC (DXT), в которых хранятся текстуры игры",
             "die GPU kann keine BC-(DXT-)komprimierten Texturen lesen, das Format der Spieltexturen",
             "GPU nie odczytuje tekstur skompresowanych BC (DXT), w których zapisane są tekstury gry"},
            {"the driver lacks VK_EXT_robustness2", "в драйвере нет VK_EXT_robustness2",
             "dem Treiber fehlt VK_EXT_robustness2", "sterownikowi brakuje VK_EXT_robustness2"},
            {"the driver cannot show Vulkan on an Android surface",
             "драйвер не выводит Vulkan на экран Android",
             "der Treiber kann Vulkan nicht auf einer Android-Oberfläche anzeigen",
             "sterownik nie wyświetla Vulkana na powierzchni Androida"},
            {"missing Vulkan features DXVK needs: %s", "нет возможностей Vulkan, нужных DXVK: %s",
             "es fehlen Vulkan-Funktionen, die DXVK braucht: %s",
             "brak funkcji Vulkana potrzebnych DXVK: %s"},
            {"adrenotools did not load Turnip", "adrenotools не загрузил Turnip",
             "adrenotools hat Turnip nicht geladen", "adrenotools nie załadował Turnipa"},
            {"the driver offers Vulkan %s; DXVK needs Vulkan 1.3",
             "драйвер даёт Vulkan %s, а DXVK нужен Vulkan 1.3",
             "der Treiber bietet Vulkan %s; DXVK braucht Vulkan 1.3",
             "sterownik oferuje Vulkana %s; DXVK potrzebuje Vulkana 1.3"},
            {"the driver does not qualify", "драйвер не подходит",
             "der Treiber ist nicht geeignet", "sterownik się nie nadaje"},
            {"%1$s has not been checked on this device yet; if the game does not start, choose %2$s.",
             "%1$s ещё не проверен на этом устройстве; если игра не запустится, выберите %2$s.",
             "%1$s wurde auf diesem Gerät noch nicht geprüft; startet das Spiel nicht, wählen Sie %2$s.",
             "%1$s nie został jeszcze sprawdzony na tym urządzeniu; jeśli gra się nie uruchomi, wybierz %2$s."},

            {"Delete the original textures (%s)…", "Удалить оригинальные текстуры (%s)…",
             "Originaltexturen löschen (%s)…", "Usuń oryginalne tekstury (%s)…"},
            {"The game will use only the converted textures: the originals are removed from its files, which frees %s. This cannot be undone: to convert again or into the other format, import the game files anew.",
             "Игра будет использовать только сконвертированные текстуры: оригиналы удаляются из её файлов, освободится %s. Это необратимо: чтобы сконвертировать заново или в другой формат, файлы игры придётся импортировать снова.",
             "Das Spiel verwendet dann nur die konvertierten Texturen: Die Originale werden aus seinen Dateien entfernt, das gibt %s frei. Das lässt sich nicht rückgängig machen: Um erneut oder in das andere Format zu konvertieren, importieren Sie die Spieldateien neu.",
             "Gra będzie używać tylko przekonwertowanych tekstur: oryginały zostaną usunięte z jej plików, co zwolni %s. Tego nie można cofnąć: aby przekonwertować ponownie lub do innego formatu, zaimportuj pliki gry od nowa."},
            {"The original textures are deleted; the conversion can no longer be undone.",
             "Оригинальные текстуры удалены; конвертацию больше нельзя отменить.",
             "Die Originaltexturen sind gelöscht; die Konvertierung lässt sich nicht mehr rückgängig machen.",
             "Oryginalne tekstury zostały usunięte; konwersji nie można już cofnąć."},
            {"Turnip driver: %s", "Драйвер Turnip: %s", "Turnip-Treiber: %s", "Sterownik Turnip: %s"},
            {"the port's own", "встроенный в порт", "der des Ports", "wbudowany w port"},
            {"Own driver…", "Свой драйвер…", "Eigener Treiber…", "Własny sterownik…"},
            {"Use the port's driver", "Вернуть встроенный", "Treiber des Ports nehmen",
             "Użyj wbudowanego"},
            {"Copying the driver…", "Копирую драйвер…", "Kopiere den Treiber…", "Kopiuję sterownik…"},
            {"A Turnip driver package for adrenotools (a ZIP with meta.json) or its .so library. The driver check runs again for it.",
             "Пакет драйвера Turnip для adrenotools (ZIP с meta.json) или его библиотека .so. Проверка драйвера пройдёт для него заново.",
             "Ein Turnip-Treiberpaket für adrenotools (ein ZIP mit meta.json) oder seine .so-Bibliothek. Die Treiberprüfung läuft dafür erneut.",
             "Pakiet sterownika Turnip dla adrenotools (ZIP z meta.json) albo jego biblioteka .so. Sprawdzenie sterownika odbędzie się dla niego ponownie."},
            {"This is no Turnip driver: %s", "Это не драйвер Turnip: %s",
             "Das ist kein Turnip-Treiber: %s", "To nie jest sterownik Turnip: %s"},
            {"Reading textures…", "Читаю текстуры…", "Texturen werden gelesen…", "Odczytuję tekstury…"},
            {"Try again", "Повторить", "Erneut versuchen", "Spróbuj ponownie"},
            {"Original game: about %1$d textures, %2$s to convert.",
             "Оригинальная игра: примерно %1$d текстур, %2$s для конвертации.",
             "Originalspiel: etwa %1$d Texturen, %2$s zum Konvertieren.",
             "Oryginalna gra: około %1$d tekstur, %2$s do konwersji."},
            {"Full support", "Полная поддержка", "Volle Unterstützung", "Pełna obsługa"},
            {"Conversion recommended", "Рекомендуется конвертация",
             "Konvertierung empfohlen", "Zalecana konwersja"},
            {"DXT support could not be checked.", "Не удалось проверить поддержку DXT.",
             "Die DXT-Unterstützung konnte nicht geprüft werden.",
             "Nie udało się sprawdzić obsługi DXT."},
            {"Original textures", "Оригинальные текстуры",
             "Originaltexturen", "Oryginalne tekstury"},
            {"Converted to %s", "Конвертировано в %s", "In %s konvertiert", "Przekonwertowano do %s"},
            {"Texture check failed", "Не удалось проверить текстуры",
             "Texturprüfung fehlgeschlagen", "Nie udało się sprawdzić tekstur"},

            {"Copy diagnostic report", "Скопировать отчёт диагностики",
             "Diagnosebericht kopieren", "Kopiuj raport diagnostyczny"},
            {"Diagnostic report copied", "Отчёт диагностики скопирован",
             "Diagnosebericht kopiert", "Raport diagnostyczny skopiowany"},
            {"Could not copy the report", "Не удалось скопировать отчёт",
             "Bericht konnte nicht kopiert werden", "Nie udało się skopiować raportu"},
            {"Check again", "Повторить проверку", "Erneut prüfen", "Sprawdź ponownie"},
            {"Choose another archive…", "Выбрать другой архив…",
             "Anderes Archiv wählen…", "Wybierz inne archiwum…"},
    };

    /**
     * Caches the resolved column for the whole process; -1 means "not resolved yet". Reads and
     * writes go through the synchronized methods column() and reset(), so threads see a consistent
     * value.
     */
    private static int column = -1;

    /**
     * The class has no instances; all state and behaviour is static.
     */
    private Texts() {
    }

    /**
     * The language stored in the choices, or the system language when there is no choice.
     */
    static synchronized int column(Context context) {
        // Only the first call after startup or after reset() does any work. Later calls return the
        // cache without touching the context, so a null context still gets the previously chosen
        // column. If that first call gets a null context, the system language is cached until
        // reset(), even when a choice is stored.
        if (column < 0) {
            String wanted = "";
            if (context != null) {
                // Reads the "language" property from the stored choices, with an empty string as
                // the default when the property is absent.
                wanted = State.read(context, State.CHOICES).getProperty("language", "");
            }
            // An empty value covers both "no choice stored" and a stored empty choice. In both
            // cases the device's language decides.
            if (wanted.isEmpty()) {
                wanted = system();
            }
            // index() maps any code outside LANGUAGES to 0. For example, a French system locale
            // ("fr") resolves to the English column, and "pl" resolves to column 3.
            column = index(wanted);
        }
        return column;
    }

    /** After the language itself was changed; the new column takes effect at the next read. */
    static synchronized void reset() {
        // Only the cache is cleared. Strings already fetched with t() or fmt() keep their old
        // language; the next column() call rereads the stored choice.
        column = -1;
    }

    /** The system language, folded onto a code the port is translated to. */
    static String system() {
        // Locale.getLanguage() gives the lowercase language code of the default locale, for
        // example "de" for German (Germany). Region and script are not part of it, so every
        // regional variant of a language maps to the same column.
        String language = Locale.getDefault().getLanguage();
        // Ukrainian and Belarusian system locales are given the Russian column. Every other code
        // is returned unchanged, and index() then sends untranslated ones to English.
        if ("uk".equals(language) || "be".equals(language)) {
            return "ru";
        }
        return language;
    }

    /**
     * Finds a code's column by a linear search over LANGUAGES. A null or unknown code matches
     * nothing, because equals(null) is false, so the result is 0 (English) rather than an error.
     * For example, "ru" gives 1 and "xx" gives 0.
     */
    static int index(String code) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /** The code of the current column. */
    static String language(Context context) {
        // Turns the current column back into its code. For example, column 2 gives "de", which
        // of() then uses as the JSON key.
        return LANGUAGES[column(context)];
    }

    /**
     * A plain lookup with no formatting. The index must lie between 0 and LAST; the column comes
     * from the cached or freshly resolved language.
     */
    static String t(Context context, int index) {
        return TEXTS[index][column(context)];
    }

    /**
     * Looks up the row in the launcher's language but formats with the device's default locale.
     * Number formatting, such as digits in %d or separators in %.1f, follows the system settings,
     * while the words come from the chosen column. A wrong argument count or type throws an
     * IllegalFormatException subclass.
     */
    static String fmt(Context context, int index, Object... arguments) {
        return String.format(Locale.getDefault(), t(context, index), arguments);
    }

    /** The chosen language of a localization object, falling back to English, then to any entry. */
    static String of(Context context, Object value) {
        // A null value gives an empty string. Any non-JSON value, such as a plain string or a
        // number, is returned as its String.valueOf text without being looked up.
        if (value == null) {
            return "";
        }
        if (!(value instanceof JSONObject)) {
            return String.valueOf(value);
        }
        JSONObject object = (JSONObject) value;
        // Looks for the current language's key first. With the German column,
        // {"en":"Hi","de":"Hallo"} gives "Hallo", while {"en":"Hi","de":""} gives "Hi", because an
        // empty entry counts the same as an absent one.
        String found = object.optString(language(context), "");
        if (found.isEmpty()) {
            found = object.optString("en", "");
        }
        // If neither the language nor "en" gives text, the first key the iterator yields is used.
        // For example, {"fr":"Salut"} gives "Salut" in any column. An empty object has no keys, so
        // the result stays "".
        if (found.isEmpty()) {
            Iterator<String> it = object.keys();
            if (it.hasNext()) {
                found = object.optString(it.next(), "");
            }
        }
        return found;
    }

    /** A byte count in decimal units, with the unit names in the launcher's own language. */
    static String size(Context context, long bytes) {
        // Uses decimal units (1000, not 1024) and the default locale's decimal separator. Negative
        // counts are clamped to 0, so -5 renders as "0 KB".
        Locale locale = Locale.getDefault();
        long value = Math.max(0L, bytes);
        // From 1,000,000,000 bytes, sizes show one decimal in GB. For example, 1,500,000,000 gives
        // "1.5 GB" in the English column, and "1,5 GB" under a German default locale.
        if (value >= 1_000_000_000L) {
            return String.format(locale, "%.1f %s", value / 1e9, t(context, GB));
        }
        // From 100,000 bytes, sizes show in MB, with one decimal below 10,000,000 and none above.
        // For example, 2,345,678 gives "2.3 MB" and 12,000,000 gives "12 MB". 999,999,999 rounds
        // to "1000 MB" because it stays below the GB threshold.
        if (value >= 100_000L) {
            return String.format(locale, value >= 10_000_000L ? "%.0f %s" : "%.1f %s", value / 1e6,
                    t(context, MB));
        }
        // Below 100,000 bytes, sizes show in KB, with no decimal from 10,000 up and for zero, and
        // one decimal otherwise. For example, 50,000 gives "50 KB", 1,234 gives "1.2 KB" and 0
        // gives "0 KB". 99,999 rounds to "100 KB".
        return String.format(locale, value >= 10_000L || value == 0 ? "%.0f %s" : "%.1f %s",
                value / 1000.0, t(context, KB));
    }

    /** The text a failure is shown with, in the launcher's own language, by its code. */
    static String failure(Context context, Failure failure) {
        // Maps a Failure's numeric code to a message. Codes 4, 5, 7 and 9 insert failure.detail,
        // code 8 may insert two sizes, and the remaining listed codes use fixed rows. Any other
        // value, including 0 and 10, goes to the default branch.
        switch (failure.code) {
            case 1:
                return t(context, E_NOT_ZIP);
            case 2:
                return t(context, E_SPLIT);
            case 3:
                return t(context, E_NOT_FOUND);
            case 4:
                return fmt(context, E_UNSAFE, failure.detail);
            case 5:
                return fmt(context, E_METHOD, failure.detail);
            case 6:
                return t(context, E_ENCRYPTED);
            case 7:
                return fmt(context, E_CORRUPT, failure.detail);
            case 8:
                // Both sizes must be known, meaning not negative, for the detailed space message.
                // For example, required 5,000,000,000 and available 1,200,000,000 give "Not enough
                // space: 5.0 GB needed, 1.2 GB free." If either is negative, only the generic "ran
                // out of space" row is shown.
                if (failure.required >= 0 && failure.available >= 0) {
                    return fmt(context, E_SPACE, size(context, failure.required), size(context, failure.available));
                }
                return t(context, E_FULL);
            case 9:
                return fmt(context, E_READ_ONLY, failure.detail);
            case 11:
                return t(context, E_CANCELLED);
            case 12:
                return t(context, E_REMOTE);
            case 13:
                return t(context, E_CHANGED);
            // Every code not handled above is shown as a generic error carrying failure.detail.
            // For example, a detail of "disk error" gives "Error: disk error".
            default:
                return fmt(context, E_IO, failure.detail);
        }
    }
}
