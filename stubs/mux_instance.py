#!/usr/bin/env python3
"""Stand-in for the instance program, which can't be had here. It is installed as the file that
MuxProcessService runs from the app's native library folder (libsakuramux.so).

  -v                               prints its version line
  -stdin=N --watch PID [--debug]   reads N bytes of config JSON from stdin, then for each tcp offset
                                   listens on local:(local_port or port)+offset and forwards every
                                   connection to server:port+offset, counting bytes and connections.
Emits JSON lines on stdout: version, log, state (running / error), status about every second
(bytes_out, bytes_in, connections, connections_created) and error. A port it can't bind gives an
error event and exit code 1. Exits 0 on {"command":"exit"} on stdin, when stdin closes, or when the
watched process is gone.
"""
import json
import os
import socket
import sys
import threading
import time

VERSION = "0.1.0-stand-in"
lock = threading.Lock()
counters = {"bytes_out": 0, "bytes_in": 0, "connections": 0, "connections_created": 0}
upstream_failed = False
debug = False


def emit(event):
    with lock:
        sys.stdout.write(json.dumps(event, ensure_ascii=False) + "\n")
        sys.stdout.flush()


def log(level, code, message):
    if level != "debug" or debug:
        emit({"type": "log", "level": level, "code": code, "message": message,
              "timestamp": int(time.time() * 1000)})


def pump(source, target, key):
    try:
        while True:
            data = source.recv(65536)
            if not data:
                break
            target.sendall(data)
            with lock:
                counters[key] += len(data)
    except OSError:
        pass
    finally:
        for sock in (source, target):
            try:
                sock.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def serve(client, server, port):
    global upstream_failed
    try:
        upstream = socket.create_connection((server, port), timeout=10)
        upstream.settimeout(None)
    except OSError as error:
        client.close()
        if not upstream_failed:
            upstream_failed = True
            log("warning", "server_unreachable", "无法连接服务器 %s:%d：%s" % (server, port, error))
        return
    if upstream_failed:
        upstream_failed = False
        log("info", "server_recovered", "服务器连接已恢复")
    log("debug", "connection_opened", "新连接转发到 %s:%d" % (server, port))
    with lock:
        counters["connections"] += 1
        counters["connections_created"] += 1
    back = threading.Thread(target=pump, args=(upstream, client, "bytes_in"), daemon=True)
    back.start()
    pump(client, upstream, "bytes_out")
    back.join()
    client.close()
    upstream.close()
    with lock:
        counters["connections"] -= 1


def accept(listener, server, port):
    while True:
        client, _ = listener.accept()
        threading.Thread(target=serve, args=(client, server, port), daemon=True).start()


def watch(pid):
    while True:
        time.sleep(1)
        if pid > 0:
            try:
                os.kill(pid, 0)
            except ProcessLookupError:
                os._exit(0)
            except PermissionError:
                pass
        with lock:
            status = dict(counters)
        emit(dict(status, type="status"))


def main():
    global debug
    args = sys.argv[1:]
    if "-v" in args:
        print(VERSION)
        return 0
    size = next(int(a.split("=", 1)[1]) for a in args if a.startswith("-stdin="))
    pid = int(args[args.index("--watch") + 1]) if "--watch" in args else 0
    debug = "--debug" in args
    stdin = sys.stdin.buffer
    config = json.loads(stdin.read(size).decode("utf-8"))
    emit({"type": "version", "version": VERSION})
    local = config.get("local") or "127.0.0.1"
    base = int(config.get("local_port") or config.get("port") or 0)
    server, port = config.get("server", ""), int(config.get("port") or 0)
    listeners = []
    for offset in config.get("offsets", []):
        if offset.get("mode") != "tcp":
            log("info", "mode_skipped", "本替身程序不转发 %s 映射" % offset.get("mode"))
            continue
        try:
            listener = socket.socket(socket.AF_INET6 if ":" in local else socket.AF_INET)
            listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            listener.bind((local, base + int(offset["port"])))
            listener.listen(16)
        except OSError as error:
            emit({"type": "error", "message": "无法监听 %s:%d：%s" % (local, base + int(offset["port"]), error)})
            return 1
        listeners.append((listener, port + int(offset["port"])))
        log("info", "listening", "正在监听 %s:%d" % (local, base + int(offset["port"])))
    for listener, target in listeners:
        threading.Thread(target=accept, args=(listener, server, target), daemon=True).start()
    threading.Thread(target=watch, args=(pid,), daemon=True).start()
    emit({"type": "state", "state": "running", "message": "实例已启动"})
    for line in stdin:
        try:
            if json.loads(line).get("command") == "exit":
                break
        except ValueError:
            log("warning", "command_invalid", "无法解析命令")
    emit({"type": "state", "state": "stopped", "message": "实例已退出"})
    return 0


if __name__ == "__main__":
    sys.exit(main())
