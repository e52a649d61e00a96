// Stand-in for Evernote's user store (https://www.evernote.com/edam/user) and note store
// (https://www.evernote.com/edam/note/<shard>), a part of the services stand-in: Thrift binary
// protocol written and read with evernote-api's own structs, for checkVersion, getUser,
// listNotebooks, getSyncState and createNote. A token starting with "S=" is valid, others are
// refused. Data dir evernote/: notebooks.txt (guid and name a line, two made on first use) and
// notes/<guid>/ for each created note (note.enml, note.txt with title, notebook and tags, and its
// resources' files).
package stubs.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Accounting;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.PrivilegeLevel;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.Constants;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;

class EvernoteService {

    /** A free account's monthly upload allowance: 60 MB. */
    private static final long UPLOAD_LIMIT = 60L * 1024 * 1024;
    private static final Pattern MEDIA_HASH = Pattern.compile("<en-media[^>]*hash=\"([0-9a-f]+)\"");

    static void register(Services services) {
        File dir = new File(services.dataDir, "evernote");
        services.https.createContext("/edam/user", exchange -> answer(exchange, dir));
        services.https.createContext("/edam/note/", exchange -> answer(exchange, dir));
    }

    /** Reads one Thrift call from the request body and answers its reply. */
    private static synchronized void answer(HttpExchange exchange, File dir) throws IOException {
        Transport transport = new Transport(exchange.getRequestBody());
        TProtocol protocol = new TBinaryProtocol(transport);
        try {
            TMessage call = protocol.readMessageBegin();
            Map<Short, Object> args = readArgs(protocol);
            protocol.readMessageEnd();
            System.out.println("evernote " + call.name);
            call(call, args, protocol, dir);
        } catch (Exception e) {
            throw new IOException(e);
        }
        Services.send(exchange, 200, "application/x-thrift", transport.out.toByteArray());
    }

    /** The call's arguments by field id: strings, shorts and a note. */
    private static Map<Short, Object> readArgs(TProtocol in) throws TException {
        Map<Short, Object> args = new HashMap<>();
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.type == TType.STRING) {
                args.put(field.id, in.readString());
            } else if (field.type == TType.I16) {
                args.put(field.id, in.readI16());
            } else if (field.type == TType.STRUCT) {
                Note note = new Note();
                note.read(in);
                args.put(field.id, note);
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return args;
    }

    private static void call(TMessage call, Map<Short, Object> args, TProtocol out, File dir) throws Exception {
        String token = String.valueOf(args.get((short) 1));
        if ("checkVersion".equals(call.name)) {
            boolean ok = (Short) args.get((short) 2) == Constants.EDAM_VERSION_MAJOR
                    && (Short) args.get((short) 3) <= Constants.EDAM_VERSION_MINOR;
            reply(out, call, (short) 0, TType.BOOL, o -> o.writeBool(ok));
        } else if (!token.startsWith("S=")) {
            EDAMUserException refused = new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
            refused.setParameter("authenticationToken");
            reply(out, call, (short) 1, TType.STRUCT, refused::write);
        } else if ("getUser".equals(call.name)) {
            // Only the privilege and the upload limit are filled in, whereas Evernote's getUser
            // also returns the account's id, username and other fields.
            User user = new User();
            user.setPrivilege(PrivilegeLevel.NORMAL);
            user.setAccounting(new Accounting());
            user.getAccounting().setUploadLimit(UPLOAD_LIMIT);
            reply(out, call, (short) 0, TType.STRUCT, user::write);
        } else if ("listNotebooks".equals(call.name)) {
            List<Notebook> notebooks = notebooks(dir);
            reply(out, call, (short) 0, TType.LIST, o -> {
                o.writeListBegin(new TList(TType.STRUCT, notebooks.size()));
                for (Notebook notebook : notebooks) {
                    notebook.write(o);
                }
                o.writeListEnd();
            });
        } else if ("getSyncState".equals(call.name)) {
            SyncState state = new SyncState();
            state.setCurrentTime(System.currentTimeMillis());
            state.setFullSyncBefore(0);
            // updateCount stays 0 after notes are created, whereas Evernote raises it with every
            // change to the account.
            state.setUpdateCount(0);
            // uploaded sums every byte under notes/, text files included, and is never reset.
            // Evernote counts only this month's uploads.
            state.setUploaded(uploaded(new File(dir, "notes")));
            reply(out, call, (short) 0, TType.STRUCT, state::write);
        } else if ("createNote".equals(call.name)) {
            try {
                Note note = createNote((Note) args.get((short) 2), dir);
                reply(out, call, (short) 0, TType.STRUCT, note::write);
            } catch (EDAMUserException e) {
                reply(out, call, (short) 1, TType.STRUCT, e::write);
            }
        } else {
            out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
            new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown method " + call.name).write(out);
            out.writeMessageEnd();
        }
    }

    private interface Value {
        void write(TProtocol out) throws TException;
    }

    /** Writes the call's result struct with its one field: the answer (0) or the user exception (1). */
    private static void reply(TProtocol out, TMessage call, short id, byte type, Value value) throws TException {
        out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
        out.writeStructBegin(new TStruct(call.name + "_result"));
        out.writeFieldBegin(new TField(id == 0 ? "success" : "userException", type, id));
        value.write(out);
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
        out.writeMessageEnd();
    }

    /** The notebooks kept in notebooks.txt; two are made on first use. */
    private static List<Notebook> notebooks(File dir) throws IOException {
        File file = new File(dir, "notebooks.txt");
        if (!file.exists()) {
            dir.mkdirs();
            Files.writeString(file.toPath(), UUID.randomUUID() + "\tMy Notebook\n" + UUID.randomUUID() + "\tCalls\n");
        }
        List<Notebook> notebooks = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] fields = line.split("\t", 2);
            // Each notebook gets only its guid and name. Evernote also flags the default notebook,
            // which createNote here takes to be the first line.
            Notebook notebook = new Notebook();
            notebook.setGuid(fields[0]);
            notebook.setName(fields[1]);
            notebooks.add(notebook);
        }
        return notebooks;
    }

    /** Bytes of all notes kept so far. */
    private static long uploaded(File notes) throws IOException {
        if (!notes.exists()) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(notes.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
    }

    /**
     * Keeps the note in notes/<new guid>/ and answers that guid. Every en-media hash in
     * the content must be the MD5 of one of its resources, or the note is refused as Evernote does.
     */
    private static Note createNote(Note note, File dir) throws Exception {
        List<String> hashes = new ArrayList<>();
        List<Resource> resources = note.getResources() != null ? note.getResources() : new ArrayList<>();
        for (Resource resource : resources) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(resource.getData().getBody());
            hashes.add(HexFormat.of().formatHex(md5));
        }
        // Only the en-media hashes are checked, while Evernote validates the whole content against
        // the ENML DTD.
        Matcher media = MEDIA_HASH.matcher(note.getContent());
        while (media.find()) {
            if (!hashes.contains(media.group(1))) {
                EDAMUserException invalid = new EDAMUserException(EDAMErrorCode.ENML_VALIDATION);
                invalid.setParameter("Note.content");
                throw invalid;
            }
        }

        // No quota is checked before the note is kept, though Evernote refuses a note past the
        // monthly upload limit.
        String guid = UUID.randomUUID().toString();
        File folder = new File(dir, "notes/" + guid);
        folder.mkdirs();
        // A notebookGuid that names no notebook is kept as given, whereas Evernote refuses it.
        if (!note.isSetNotebookGuid()) {
            note.setNotebookGuid(notebooks(dir).get(0).getGuid());
        }
        Files.writeString(new File(folder, "note.enml").toPath(), note.getContent());
        // Tag names are only written to note.txt, whereas Evernote creates any missing tags and
        // links them to the note.
        Files.writeString(new File(folder, "note.txt").toPath(), "title: " + note.getTitle() + "\nnotebook: "
                + note.getNotebookGuid() + "\ntags: " + note.getTagNames() + "\n", StandardCharsets.UTF_8);
        for (int i = 0; i < resources.size(); i++) {
            Resource resource = resources.get(i);
            String name = resource.getAttributes() != null && resource.getAttributes().getFileName() != null
                    ? new File(resource.getAttributes().getFileName()).getName() : hashes.get(i);
            Files.write(new File(folder, name).toPath(), resource.getData().getBody());
        }
        System.out.println("evernote note " + guid + ": " + note.getTitle() + ", " + resources.size() + " resources");

        // The reply holds only the new guid. Evernote returns the stored note with its timestamps
        // and update sequence number.
        Note created = new Note();
        created.setGuid(guid);
        return created;
    }

    /** A Thrift transport reading the request body and gathering the answer in memory. */
    private static class Transport extends TTransport {
        private final InputStream in;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Transport(InputStream in) {
            this.in = in;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {}

        @Override
        public void close() {}

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            try {
                int read = in.read(buf, off, len);
                if (read < 0) {
                    throw new TTransportException("End of request");
                }
                return read;
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            out.write(buf, off, len);
        }
    }
}
