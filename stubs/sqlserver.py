#!/usr/bin/env python3
"""Stand-in for the SQL Server that the URLReader app logs errors and sends feedback to.

It speaks only the subset of TDS (Microsoft [MS-TDS]) that the jTDS 1.3.1 JDBC driver needs
for the app's two stored procedure calls, dbo.SendEmail(?,?) and dbo.LogErrorID(?,?,?,?):
PRELOGIN, LOGIN7 (answered with ENVCHANGE tokens, LOGINACK and DONE), SQL batches (jTDS sends
"SELECT @@MAX_PRECISION ... SET ..." right after login; that SELECT gets a one-row result, every
other batch a bare DONE), attention, and RPC requests: jTDS sends each call as sp_prepare of
"EXECUTE dbo.X @P0, @P1" and then sp_execute(handle, values); an RPC by procedure name is also
understood. Each call of either procedure is recorded as one JSON line in the record file with
the parameter values the client sent, e.g.
    {"proc": "dbo.SendEmail", "params": ["URLReader App", "id: text"]}
and answered with RETURNSTATUS 0 and DONEPROC. Anything else gets a TDS error or the
connection is closed. No TLS, no authentication check, no real SQL.

Usage: python3 stubs/sqlserver.py --port 1433 --record PATH
"""

import argparse
import json
import re
import signal
import socket
import struct
import sys
import threading

# Packet types (MS-TDS 2.2.3.1.1)
PT_SQL_BATCH, PT_RPC, PT_REPLY, PT_ATTENTION, PT_LOGIN7, PT_PRELOGIN = 0x01, 0x03, 0x04, 0x06, 0x10, 0x12
# Tokens (MS-TDS 2.2.7)
TK_RETURNSTATUS, TK_COLMETADATA, TK_ERROR, TK_RETURNVALUE, TK_LOGINACK, TK_ROW = 0x79, 0x81, 0xAA, 0xAC, 0xAD, 0xD1
TK_ENVCHANGE, TK_DONE, TK_DONEPROC = 0xE3, 0xFD, 0xFE
DONE_MORE, DONE_ERROR, DONE_COUNT, DONE_ATTN = 0x0001, 0x0002, 0x0010, 0x0020
MAX_PRECISION = 38

COLLATION = bytes([0x09, 0x04, 0xD0, 0x00, 0x34])  # LCID 0x0409, CI/AS, sort id 52 (code page 1252)
SERVER_NAME = "SQLSTANDIN"
MAX_MESSAGE = 16 * 1024 * 1024

# The procedures this stand-in implements: canonical name -> number of parameters.
PROCEDURES = {"dbo.SendEmail": 2, "dbo.LogErrorID": 4}
WELL_KNOWN_PROC_IDS = {10: "sp_executesql", 11: "sp_prepare", 12: "sp_execute", 13: "sp_prepexec"}

record_lock = threading.Lock()


class ProtocolError(Exception):
    pass


def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            return None
        buf += chunk
    return buf


def read_message(sock):
    """Reads packets up to the one with the end-of-message status bit; returns (type, payload)."""
    payload, ptype = b"", None
    while True:
        header = recv_exact(sock, 8)
        if header is None:
            return None, None
        ptype, status, length = header[0], header[1], struct.unpack(">H", header[2:4])[0]
        if length < 8:
            raise ProtocolError("bad packet length")
        body = recv_exact(sock, length - 8)
        if body is None:
            return None, None
        payload += body
        if len(payload) > MAX_MESSAGE:
            raise ProtocolError("message too large")
        if status & 0x01:
            return ptype, payload


def send_message(sock, ptype, payload, packet_size):
    chunk = packet_size - 8
    packet_id = 1
    pos = 0
    while True:
        part = payload[pos:pos + chunk]
        pos += chunk
        last = pos >= len(payload)
        sock.sendall(struct.pack(">BBHHBB", ptype, 1 if last else 0, len(part) + 8, 0, packet_id, 0) + part)
        packet_id = (packet_id + 1) % 256
        if last:
            return


def b_varchar(text):
    data = text.encode("utf-16-le")
    return bytes([len(data) // 2]) + data


def us_varchar(text):
    data = text.encode("utf-16-le")
    return struct.pack("<H", len(data) // 2) + data


def with_length(token, body):
    return bytes([token]) + struct.pack("<H", len(body)) + body


class Reader:
    def __init__(self, data, pos=0):
        self.data, self.pos = data, pos

    def take(self, n):
        if n < 0 or self.pos + n > len(self.data):
            raise ProtocolError("truncated request")
        out = self.data[self.pos:self.pos + n]
        self.pos += n
        return out

    def unpack(self, fmt):
        return struct.unpack(fmt, self.take(struct.calcsize(fmt)))[0]

    def at_end(self):
        return self.pos >= len(self.data)


class Connection:
    def __init__(self, sock, record_path):
        self.sock = sock
        self.record_path = record_path
        self.tds = 0x71000001  # replaced by the version the client asks for in LOGIN7
        self.packet_size = 4096
        self.logged_in = False
        self.prepared = {}  # sp_prepare handle -> (procedure name, argument names, declared names)

    # ---- token builders -------------------------------------------------------------------
    def done(self, token=TK_DONE, status=0, curcmd=0, count=0):
        return bytes([token]) + struct.pack("<HH", status, curcmd) + struct.pack("<Q" if self.tds >= 0x72000000 else "<I", count)

    def error(self, number, message, severity=16):
        line = struct.pack("<I" if self.tds >= 0x72000000 else "<H", 1)
        body = struct.pack("<IBB", number, 1, severity) + us_varchar(message) + b_varchar(SERVER_NAME) + b_varchar("") + line
        return with_length(TK_ERROR, body)

    def reply(self, payload):
        send_message(self.sock, PT_REPLY, payload, self.packet_size)

    # ---- main loop ------------------------------------------------------------------------
    def serve(self):
        while True:
            ptype, payload = read_message(self.sock)
            if ptype is None:
                return
            if ptype == PT_PRELOGIN and not self.logged_in:
                self.prelogin(payload)
            elif ptype == PT_LOGIN7 and not self.logged_in:
                self.login(payload)
            elif ptype == PT_SQL_BATCH and self.logged_in:
                self.reply(self.batch(payload))
            elif ptype == PT_RPC and self.logged_in:
                self.reply(self.rpc(payload))
            elif ptype == PT_ATTENTION and self.logged_in:
                self.reply(self.done(status=DONE_ATTN))
            else:
                if self.logged_in:
                    self.reply(self.error(16, "Unsupported request type 0x%02x" % ptype) + self.done(status=DONE_ERROR))
                return  # close this connection

    def prelogin(self, payload):
        # Options: VERSION, ENCRYPTION (not supported), INSTOPT (accepted), THREADID, MARS (off).
        options = [(0x00, bytes([10, 0, 0x10, 0x00, 0, 0])), (0x01, b"\x02"), (0x02, b"\x00"), (0x03, b""), (0x04, b"\x00")]
        offset = len(options) * 5 + 1
        table, data = b"", b""
        for token, value in options:
            table += struct.pack(">BHH", token, offset + len(data), len(value))
            data += value
        self.reply(table + b"\xff" + data)

    def login(self, payload):
        r = Reader(payload)
        if len(payload) < 94:
            raise ProtocolError("short LOGIN7")
        self.tds = struct.unpack_from("<I", payload, 4)[0]
        requested_size = struct.unpack_from("<I", payload, 8)[0]

        def field(index):  # offset/length pairs start at byte 36
            off, length = struct.unpack_from("<HH", payload, 36 + 4 * index)
            r.pos = off
            return r.take(length * 2).decode("utf-16-le", "replace")

        database = field(8) or "master"
        old_size = self.packet_size
        if 512 <= requested_size <= 32767:
            self.packet_size = requested_size
        out = with_length(TK_ENVCHANGE, bytes([1]) + b_varchar(database) + b_varchar("master"))
        if self.tds >= 0x71000000:
            out += with_length(TK_ENVCHANGE, bytes([7, len(COLLATION)]) + COLLATION + b"\x00")
        out += with_length(TK_ENVCHANGE, bytes([2]) + b_varchar("us_english") + b_varchar(""))
        out += with_length(TK_LOGINACK, bytes([1]) + struct.pack(">I", self.tds) + b_varchar("Microsoft SQL Server") + bytes([10, 0, 0x10, 0x00]))
        out += with_length(TK_ENVCHANGE, bytes([4]) + b_varchar(str(self.packet_size)) + b_varchar(str(old_size)))
        out += self.done()
        self.reply(out)
        self.logged_in = True

    def batch(self, payload):
        start = struct.unpack_from("<I", payload, 0)[0] if self.tds >= 0x72000000 else 0  # ALL_HEADERS
        text = payload[start:].decode("utf-16-le", "replace")
        out = b""
        if text.lstrip().upper().startswith("SELECT @@MAX_PRECISION"):
            # One unnamed TINYINT (INT1TYPE 0x30) column, one row; the SETs that follow need no answer.
            user_type = struct.pack("<I" if self.tds >= 0x72000000 else "<H", 0)
            out += bytes([TK_COLMETADATA]) + struct.pack("<H", 1) + user_type + struct.pack("<H", 0) + b"\x30" + b_varchar("")
            out += bytes([TK_ROW, MAX_PRECISION]) + self.done(status=DONE_MORE | DONE_COUNT, curcmd=0xC1, count=1)
        return out + self.done()

    # ---- RPC --------------------------------------------------------------------------------
    # jTDS (prepareSQL=3, its default) turns "{call dbo.X(?,?)}" into sp_prepare of
    # "EXECUTE dbo.X @P0, @P1" followed by sp_execute(handle, values). A plain RPC by procedure
    # name is answered the same way.
    def rpc(self, payload):
        try:
            r = Reader(payload)
            if self.tds >= 0x72000000:  # ALL_HEADERS
                r.take(r.unpack("<I"))
            name_len = r.unpack("<H")
            if name_len == 0xFFFF:
                proc_id = r.unpack("<H")
                name = WELL_KNOWN_PROC_IDS.get(proc_id, "procedure id %d" % proc_id)
            else:
                name = r.take(name_len * 2).decode("utf-16-le")
            r.unpack("<H")  # option flags
            params = []
            while not r.at_end():
                params.append(self.read_param(r))
        except (ProtocolError, UnicodeDecodeError) as e:
            return self.rpc_error(8009, "Malformed RPC request: %s" % e)
        if name == "sp_prepare":
            return self.prepare(params)
        if name == "sp_execute":
            if not params or params[0] not in self.prepared:
                return self.rpc_error(8179, "Could not find prepared statement with handle %s." % (params[:1] or [None])[0])
            proc, arg_names, declared = self.prepared[params[0]]
            if len(params) - 1 != len(declared):
                return self.rpc_error(8144, "sp_execute expects %d parameter values, %d given." % (len(declared), len(params) - 1))
            return self.call(proc, [params[1 + declared.index(a)] for a in arg_names])
        return self.call(name, params[:])

    def rpc_error(self, number, message):
        return self.error(number, message) + self.done(TK_DONEPROC, DONE_ERROR, 0xE0)

    def prepare(self, params):
        # sp_prepare @handle OUTPUT, @params (e.g. "@P0 nvarchar(4000),@P1 nvarchar(4000)"),
        # @stmt (e.g. "EXECUTE dbo.SendEmail  @P0 , @P1 "), @options
        if len(params) < 3 or not isinstance(params[1], str) or not isinstance(params[2], str):
            return self.rpc_error(8009, "sp_prepare: bad parameters")
        declared = [d.split()[0].lower() for d in params[1].split(",") if d.strip()]
        m = re.match(r"\s*EXEC(?:UTE)?\s+([\w.\[\]]+)(.*)$", params[2], re.I | re.S)
        if not m:
            return self.rpc_error(8009, "This stand-in only runs EXECUTE of a stored procedure.")
        arg_names = [a.strip().lower() for a in m.group(2).split(",") if a.strip()]
        if any(a not in declared for a in arg_names):
            return self.rpc_error(8009, "This stand-in only takes @parameters as procedure arguments.")
        handle = len(self.prepared) + 1
        self.prepared[handle] = (m.group(1), arg_names, declared)
        retval = (struct.pack("<H", 0) + b_varchar("") + b"\x01" + struct.pack("<I" if self.tds >= 0x72000000 else "<H", 0)
                  + struct.pack("<H", 0) + b"\x26\x04\x04" + struct.pack("<i", handle))
        return bytes([TK_RETURNSTATUS]) + struct.pack("<i", 0) + bytes([TK_RETURNVALUE]) + retval + self.done(TK_DONEPROC, 0, 0xE0)

    def call(self, name, params):
        canonical = {p.lower(): p for p in PROCEDURES}.get(name.replace("[", "").replace("]", "").lower())
        if canonical is None:
            return self.rpc_error(2812, "Could not find stored procedure '%s'." % name)
        if len(params) != PROCEDURES[canonical]:
            return self.rpc_error(8144, "Procedure %s has %d parameters, %d given." % (canonical, PROCEDURES[canonical], len(params)))
        if not all(p is None or isinstance(p, str) for p in params):
            return self.rpc_error(8114, "Procedure %s takes only character parameters." % canonical)
        line = json.dumps({"proc": canonical, "params": params}, ensure_ascii=False)
        with record_lock, open(self.record_path, "a", encoding="utf-8") as f:
            f.write(line + "\n")
        return bytes([TK_RETURNSTATUS]) + struct.pack("<i", 0) + self.done(TK_DONEPROC, 0, 0xE0)

    def read_param(self, r):
        r.take(r.unpack("B") * 2)  # parameter name (jTDS sends none)
        r.unpack("B")  # status flags (0x01 = output)
        ptype = r.unpack("B")
        if ptype == 0x26:  # INTN
            r.unpack("B")  # max length
            length = r.unpack("B")
            return int.from_bytes(r.take(length), "little", signed=True) if length else None
        if ptype in (0xE7, 0xEF, 0xA7, 0xAF):  # NVARCHAR, NCHAR, VARCHAR, CHAR
            max_len = r.unpack("<H")
            if self.tds >= 0x71000000:
                r.take(5)  # collation
            if max_len == 0xFFFF:  # (MAX) type: partially length-prefixed value
                if r.unpack("<Q") == 0xFFFFFFFFFFFFFFFF:
                    return None
                data = b""
                while True:
                    chunk_len = r.unpack("<I")
                    if chunk_len == 0:
                        break
                    data += r.take(chunk_len)
            else:
                length = r.unpack("<H")
                if length == 0xFFFF:
                    return None
                data = r.take(length)
        elif ptype in (0x63, 0x23):  # NTEXT, TEXT
            r.unpack("<I")  # max length
            if self.tds >= 0x71000000:
                r.take(5)
            length = r.unpack("<I")
            if length == 0xFFFFFFFF:
                return None
            data = r.take(length)
        else:
            raise ProtocolError("unsupported parameter type 0x%02x" % ptype)
        if ptype in (0xE7, 0xEF, 0x63):
            return data.decode("utf-16-le")
        return data.decode("cp1252", "replace")


def handle(sock, record_path):
    with sock:
        try:
            Connection(sock, record_path).serve()
        except Exception as e:  # never let one connection take the server down
            print("connection closed: %s: %s" % (type(e).__name__, e), file=sys.stderr, flush=True)


def main():
    parser = argparse.ArgumentParser(description="SQL Server stand-in for the URLReader app")
    parser.add_argument("--port", type=int, default=1433)
    parser.add_argument("--record", required=True, help="file to append one JSON line per procedure call")
    args = parser.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", args.port))
    server.listen(16)
    print("sqlserver stand-in listening on 127.0.0.1:%d" % server.getsockname()[1], flush=True)
    try:
        while True:
            client, _ = server.accept()
            threading.Thread(target=handle, args=(client, args.record), daemon=True).start()
    except KeyboardInterrupt:
        pass
    finally:
        server.close()


if __name__ == "__main__":
    main()
