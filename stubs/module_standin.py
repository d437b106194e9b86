#!/usr/bin/env python3
"""Stand-in for a dScript module on a serial port (a device, which these machines don't have).

It opens a pseudo-terminal, links it at the port name given (one that jssc's SerialPortList lists,
such as /dev/ttyUSB9) and answers the module's serial commands as ModuleSerialPort and
FirmwareUpdater send them: every command is "{dScript Cmd}" and a command byte, some followed by
data. It keeps what it is sent, and writes it to the folder named by --out:
  web.bin      the web image, as programmed block by block
  flash.txt    each programmed flash word, "ADDRESS WORD" in hex, as received
  commands.txt the name of each command received, one a line
An earlier link at that name is replaced; anything else there stops it. The link is removed
when it ends (SIGINT or SIGTERM).

  python3 stubs/module_standin.py /dev/ttyUSB9 --id 30 --version 3.0 --ip 192.168.0.50 --out /tmp/module
"""
import argparse
import os
import pty
import select
import signal
import sys
import tty

PREFIX = b"{dScript Cmd}"
NAMES = {1: "GET_VER", 2: "FLASH_ERASE", 3: "DSCRIPT_ERASE", 4: "PROGRAM_WORD",
         5: "PROGRAM_ENCRYPTED_WORD", 6: "VERIFY_WORD", 7: "RUN_APPLICATION", 8: "RUN_BOOTLOADER",
         9: "GET_ERROR", 10: "WEB_ERASE", 11: "WEB_LOAD_BLOCK", 12: "WEB_PROG_BLOCK", 13: "WEB_READ",
         14: "GET_IP"}
# the dScript program lies from this flash address up; DSCRIPT_ERASE clears it
PROGRAM_BASE = 0x9D070000


class Module:
    def __init__(self, fd, args):
        self.fd = fd
        self.args = args
        self.pending = b""
        self.web = bytearray()
        self.block = bytearray(b"\xff" * 256)
        self.flash = {}
        self.commands = []

    def read(self, n, timeout=2.0):
        """n bytes from the port; fewer when none come within the timeout."""
        while len(self.pending) < n:
            ready, _, _ = select.select([self.fd], [], [], timeout)
            if not ready:
                break
            try:
                data = os.read(self.fd, 4096)
            except OSError:
                data = b""
            if not data:
                break
            self.pending += data
        out, self.pending = self.pending[:n], self.pending[n:]
        return out

    def reply(self, data):
        os.write(self.fd, bytes(data))

    def run(self):
        while True:
            head = self.read(len(PREFIX) + 1, timeout=None)
            if not head:
                continue
            start = head.find(PREFIX)
            if start != 0:
                # out of step: drop bytes up to the next command
                self.pending = (head[start:] if start > 0 else head[1:]) + self.pending
                continue
            if len(head) < len(PREFIX) + 1:
                self.pending = head + self.pending
                continue
            self.command(head[-1])
            self.save()

    def command(self, code):
        name = NAMES.get(code, "UNKNOWN_%02X" % code)
        self.commands.append(name)
        a = self.args
        if name == "GET_VER":
            major, minor = (int(p) for p in a.version.split("."))
            answer = [ord("{"), ord("d"), major, minor, a.id, ord("}")]
            if a.fault == "short":
                answer = answer[:5]
            elif a.fault == "form":
                answer[0] = ord("[")
            self.reply(answer)
        elif name == "GET_IP":
            self.reply(int(p) for p in a.ip.split("."))
        elif name == "FLASH_ERASE":
            # updateSystemFirmware sends 8 header bytes with it, burnHex none
            self.read(8, timeout=0.2)
            self.flash.clear()
            self.reply([0])
        elif name == "DSCRIPT_ERASE":
            self.flash = {k: v for k, v in self.flash.items() if k < PROGRAM_BASE}
            self.reply([0])
        elif name == "WEB_ERASE":
            self.web = bytearray()
            self.reply([0])
        elif name == "WEB_LOAD_BLOCK":
            low, length = self.read(2)
            self.block[low:low + length] = self.read(length)
            self.reply([0])
        elif name == "WEB_PROG_BLOCK":
            h, m, l = self.read(3)
            addr = h << 16 | m << 8 | l
            if len(self.web) < addr + 256:
                self.web.extend(b"\xff" * (addr + 256 - len(self.web)))
            self.web[addr:addr + 256] = self.block
            self.block = bytearray(b"\xff" * 256)
            self.reply([1])
        elif name in ("PROGRAM_WORD", "PROGRAM_ENCRYPTED_WORD"):
            count = self.read(1)[0]
            addr = int.from_bytes(self.read(4), "big")
            data = self.read(count * 4)
            for i in range(count):
                self.flash[addr + i * 4] = data[i * 4:i * 4 + 4]
            self.reply([0 if a.fault == "refuse" else 0xFF])
        # RUN_BOOTLOADER and RUN_APPLICATION have no reply

    def save(self):
        if not self.args.out:
            return
        flash = "".join("%08X %s\n" % (a, self.flash[a].hex().upper()) for a in sorted(self.flash))
        for name, data in (("web.bin", bytes(self.web)), ("flash.txt", flash.encode()),
                           ("commands.txt", "".join(c + "\n" for c in self.commands).encode())):
            # written aside and renamed, so a reader never sees half a file
            path = os.path.join(self.args.out, name)
            with open(path + ".part", "wb") as f:
                f.write(data)
            os.replace(path + ".part", path)


def main():
    p = argparse.ArgumentParser(description="Stand-in for a dScript module on a serial port.")
    p.add_argument("port", help="port name to link the pseudo-terminal at, e.g. /dev/ttyUSB9")
    p.add_argument("--id", type=int, default=30, help="module id: 30 dS3484, 31 dS1242, 34 dS2824, 35 dS378, 36 tcp184")
    p.add_argument("--version", default="3.0", help="firmware version major.minor")
    p.add_argument("--ip", default="192.168.0.50", help="IP address the module reports")
    p.add_argument("--out", help="folder to write what the module was sent to")
    p.add_argument("--fault", choices=["short", "form", "refuse"],
                   help="answer GET_VER too short or in the wrong form, or refuse program blocks")
    args = p.parse_args()
    if args.out:
        os.makedirs(args.out, exist_ok=True)

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.islink(args.port):
        os.remove(args.port)
    elif os.path.lexists(args.port):
        sys.exit("%s is there and is not a link: the stand-in replaces only a link" % args.port)
    os.symlink(os.ttyname(slave), args.port)

    def stop(*_):
        if os.path.islink(args.port):
            os.remove(args.port)
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("module stand-in on %s (%s)" % (args.port, os.ttyname(slave)), flush=True)
    # the slave stays open here too, so the port keeps working between the program's sessions
    Module(master, args).run()


if __name__ == "__main__":
    main()
