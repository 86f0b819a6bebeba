#!/usr/bin/env python3
"""Stand-in for StackShotHelper.zslinux, the focus-rail helper program.

StackShotRailController (003 stackshotcontroller) starts <application root>/StackShotHelper.zslinux
with no arguments and talks to it over stdin/stdout, one line each way:

  helper -> "READY" on start
  "OPEN"  -> "device 0 description = [<model>]" then "RESPONSE 1 2 0"
  "CLOSE" -> "RESPONSE 1 2 0"
  "END"   -> "RESPONSE 1 2 0", then the helper exits
  "REQUEST <cmd> <flags> <body length> <reply length> <body bytes>..." (all hex)
          -> "RESPONSE <status> <flags> <length> <bytes>..." (all hex); multi-byte values are
             little-endian, floats are IEEE 754 single (MessageBuffer)

This stand-in answers for a simulated rail instead of the USB controller: a position in steps,
timed moves (move by, stop), home (the position counter is set to 0 where the rail stands: the
panel's "Zero" relabels the position), travel limits at both ends (a move that runs into one stops
there and raises the fault bit 4 in the status), and a shutter that stays busy for the time the
fire request asks. The command codes are the controller's own (StackShotConstants): stubs/setup.sh
extracts them into StackShotHelper.codes beside the installed helper; codes missing there fall
back to the defaults below. Optional settings: StackShotHelper.conf beside it (key = value lines:
model, firmware, speed, min_steps, max_steps, start_steps, log).

Extra use: stackshot_helper.py --extract-codes StackShotConstants.java  prints the codes file.
"""

import os
import re
import struct
import sys
import time

# Codes used when StackShotHelper.codes does not name them. The values of the literal request
# lines in the controller ("REQUEST 1102 0 0 64", "REQUEST 1006 1 0 0", "RESPONSE 1 2 0") fix
# the firmware-ID and stop commands, the get/set flags and the success status.
DEFAULT_CODES = {
    "COMM_STATUS_SUCCESS": 1,
    "COMM_STATUS_BAD_PARAM": 8,
    "RESPONSE_FLAGS_OK": 2,
    "FLAGS_GET": 0,
    "FLAGS_SET": 1,
    "CMD_GET_FIRMWARE_ID": 0x1102,
    "CMD_STOP": 0x1006,
    "CMD_HOME": 0x1002,
    "CMD_MOVE": 0x1001,
    "CMD_GET_STATUS": 0x1007,
    "CMD_READ_AXIS_VALUE": 0x1005,
    "CMD_SET_MODE": 0x1003,
    "CMD_SET_BACKLASH": 0x1004,
    "CMD_SET_SCALE": 0x1000,
    "CMD_SET_RAMP_STEPS": 0x1080,
    "CMD_MAX_SPEED": 0x1081,
    "CMD_RAMP_TIME": 0x1082,
    "CMD_FIRE": 0x1083,
    "CMD_CLOSE": 0x1084,
    "STATUS_MOVING": 1,
    "STATUS_AT_LIMIT": 2,
    "UNITS_STEPS": 0,
    "UNITS_DISTANCE": 1,
    "DIRECTION_FORWARD": 0,
    "DIRECTION_BACKWARD": 1,
}
FAULT_BIT = 4  # the controller halts and calls its fault listener when status bit 4 is set
HARD_STOP = 0x1006  # hardStop() sends the literal line "REQUEST 1006 1 0 0"


def extract_codes(java_path):
    """NAME = value lines for the int fields of StackShotConstants.java (values may name fields
    defined earlier, e.g. ID_BASE + 1)."""
    values = {}
    text = open(java_path, encoding="utf-8").read()
    text = re.sub(r"/\*.*?\*/", "", text, flags=re.S)
    text = re.sub(r"//[^\n]*", "", text)
    for m in re.finditer(r"static\s+(?:final\s+)?(?:int|long|short|byte)\s+([^;]+);", text):
        for declarator in m.group(1).split(","):
            if "=" not in declarator:
                continue
            name, expr = (part.strip() for part in declarator.split("=", 1))
            expr = re.sub(r"\(\s*(?:int|long|short|byte)\s*\)", "", expr)
            if not re.fullmatch(r"\w+", name) or not re.fullmatch(r"[\w\s+\-*|&<>()]+", expr):
                continue
            try:
                values[name] = int(eval(re.sub(r"(?<=\d)[lL]\b", "", expr), {"__builtins__": {}}, dict(values)))
            except Exception:
                pass
    return values


def read_key_values(path):
    result = {}
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            line = line.split("#", 1)[0].strip()
            if "=" in line:
                k, v = line.split("=", 1)
                result[k.strip()] = v.strip()
    return result


class Rail:
    """Position in steps; a move runs at `speed` steps per second from its start time."""

    def __init__(self, conf):
        self.speed = float(conf.get("speed", "20000"))
        self.min_steps = float(conf.get("min_steps", "-100000"))
        self.max_steps = float(conf.get("max_steps", "100000"))
        self.pos = float(conf.get("start_steps", "0"))
        self.move_from = self.pos
        self.move_to = self.pos
        self.move_start = 0.0
        self.move_end = 0.0
        self.fault = False
        self.shutter_until = 0.0
        self.shots = 0
        self.step_scale = 3200.0
        self.distance_scale = 1.5875
        self.backlash = 0.0
        self.ramp_steps = 0
        self.ramp_time = 0.1
        self.mode = 0

    def update(self):
        now = time.monotonic()
        if now >= self.move_end:
            self.pos = self.move_to
        elif self.move_end > self.move_start:
            frac = (now - self.move_start) / (self.move_end - self.move_start)
            self.pos = self.move_from + (self.move_to - self.move_from) * frac

    def moving(self):
        return time.monotonic() < self.move_end

    def move_to_steps(self, target):
        self.update()
        self.fault = False
        if target > self.max_steps:
            target, self.fault = self.max_steps, True
        if target < self.min_steps:
            target, self.fault = self.min_steps, True
        self.move_from = self.pos
        self.move_to = target
        self.move_start = time.monotonic()
        self.move_end = self.move_start + abs(target - self.pos) / max(self.speed, 1.0)

    def stop(self):
        self.update()
        self.move_from = self.move_to = self.pos
        self.move_end = 0.0

    def to_steps(self, value, units, codes):
        if units == codes["UNITS_DISTANCE"] and self.distance_scale:
            return value / self.distance_scale * self.step_scale
        return value

    def from_steps(self, steps, units, codes):
        if units == codes["UNITS_DISTANCE"] and self.step_scale:
            return steps / self.step_scale * self.distance_scale
        return steps


def f32(b, i):
    return struct.unpack("<f", bytes(b[i:i + 4]))[0]


def pack_f32(v):
    return list(struct.pack("<f", v))


def main():
    if len(sys.argv) == 3 and sys.argv[1] == "--extract-codes":
        for name, value in extract_codes(sys.argv[2]).items():
            print("%s = %d" % (name, value))
        return 0

    here = os.path.dirname(os.path.abspath(sys.argv[0]))
    codes = dict(DEFAULT_CODES)
    codes.update({k: int(v, 0) for k, v in read_key_values(os.path.join(here, "StackShotHelper.codes")).items()})
    conf = read_key_values(os.path.join(here, "StackShotHelper.conf"))
    model = conf.get("model", "StackShot")
    firmware = conf.get("firmware", "StackShot:1.0.06")
    log = open(conf["log"], "a") if conf.get("log") else None
    rail = Rail(conf)
    ok = codes["COMM_STATUS_SUCCESS"]
    flags_ok = codes["RESPONSE_FLAGS_OK"]

    def say(line):
        sys.stdout.write(line + "\n")
        sys.stdout.flush()
        if log:
            log.write("< " + line + "\n")
            log.flush()

    def respond(data=(), status=ok, flags=flags_ok):
        say(" ".join(["RESPONSE", "%x" % status, "%x" % flags, "%x" % len(data)] + ["%x" % (b & 0xff) for b in data]))

    def status_bits():
        rail.update()
        bits = 0
        if rail.moving():
            bits |= codes["STATUS_MOVING"]
        if time.monotonic() < rail.shutter_until:
            bits |= codes["STATUS_AT_LIMIT"]
        if rail.fault:
            bits |= FAULT_BIT
        return bits

    def request(fields):
        cmd, flags, length = int(fields[0], 16), int(fields[1], 16), int(fields[2], 16)
        body = [int(t, 16) for t in fields[4:4 + length]]
        get = (flags & 0x0f) == codes["FLAGS_GET"]
        if cmd == codes["CMD_GET_FIRMWARE_ID"]:
            respond(list(firmware.encode("ascii")) + [0])
        elif cmd == codes["CMD_GET_STATUS"]:
            respond(list(struct.pack("<i", status_bits())))
        elif cmd == codes["CMD_READ_AXIS_VALUE"]:
            rail.update()
            respond([body[0]] + pack_f32(rail.from_steps(rail.pos, body[0], codes)))
        elif cmd == codes["CMD_MOVE"]:
            direction, units, value = body[0], body[1], f32(body, 3)
            steps = rail.to_steps(value, units, codes)
            if direction == codes["DIRECTION_BACKWARD"]:
                steps = -steps
            rail.update()
            rail.move_to_steps(rail.move_to + steps if rail.moving() else rail.pos + steps)
            respond()
        elif cmd == codes["CMD_HOME"]:
            rail.stop()
            rail.min_steps, rail.max_steps = rail.min_steps - rail.pos, rail.max_steps - rail.pos
            rail.pos = rail.move_from = rail.move_to = 0.0
            respond()
        elif cmd == codes["CMD_STOP"] or cmd == HARD_STOP:
            rail.stop()
            respond()
        elif cmd == codes["CMD_FIRE"]:
            count, hold, pause = body[0] | (body[1] << 8), f32(body, 2), f32(body, 6)
            if (flags >> 4) == 0:  # the StackShot3x gets a first pass with flags + 16
                rail.shots += max(count, 1)
                rail.shutter_until = time.monotonic() + max(count, 1) * max(hold + pause, 0.0)
            respond()
        elif cmd == codes["CMD_SET_SCALE"]:
            if body[0] == codes["UNITS_DISTANCE"]:
                rail.distance_scale = f32(body, 1)
            else:
                rail.step_scale = f32(body, 1)
            respond()
        elif cmd == codes["CMD_MAX_SPEED"]:
            if get:
                respond([body[0]] + pack_f32(rail.from_steps(rail.speed, body[0], codes)))
            else:
                rail.speed = rail.to_steps(f32(body, 1), body[0], codes)
                respond()
        elif cmd == codes["CMD_RAMP_TIME"]:
            if get:
                respond(pack_f32(rail.ramp_time))
            else:
                rail.ramp_time = f32(body, 0)
                respond()
        elif cmd == codes["CMD_SET_RAMP_STEPS"]:
            rail.ramp_steps = body[0]
            respond()
        elif cmd == codes["CMD_SET_BACKLASH"]:
            rail.backlash = f32(body, 1)
            respond()
        elif cmd == codes["CMD_SET_MODE"]:
            rail.mode = body[0]
            respond()
        elif cmd == codes["CMD_CLOSE"]:
            rail.stop()
            respond()
        else:
            say("unknown command %x" % cmd)
            respond(status=codes["COMM_STATUS_BAD_PARAM"], flags=0)

    say("READY")
    for line in sys.stdin:
        line = line.strip()
        if log:
            log.write("> " + line + "\n")
            log.flush()
        if not line:
            continue
        word = line.split()
        if word[0] == "OPEN":
            say("device 0 description = [%s]" % model)
            respond()
        elif word[0] == "CLOSE":
            rail.stop()
            respond()
        elif word[0] == "END":
            respond()
            break
        elif word[0] == "REQUEST" and len(word) >= 5:
            try:
                request(word[1:])
            except (IndexError, ValueError, struct.error) as ex:
                say("bad request: %s" % ex)
                respond(status=codes["COMM_STATUS_BAD_PARAM"], flags=0)
        else:
            say("unknown line: %s" % line)
    return 0


if __name__ == "__main__":
    sys.exit(main())
