#!/usr/bin/env python3
"""Stand-in for the runtime LLM providers (OpenAI responses, Anthropic messages, DeepSeek chat
completions), which can't be reached from here. Test and local use only, python3 stdlib.

Usage: python3 stubs/llm_server.py PORT   (listens on 127.0.0.1:PORT; any path)
Point a bundle's manifest runtimeLlm.text/image "endpoint" at http://127.0.0.1:PORT.

The request shape picks the answer shape: a body with "input" is OpenAI, an x-api-key header is
Claude, anything else DeepSeek. The answer is one JSON object holding each field listed under the
prompt's "Required top-level output fields", filled from the request's own input (the input text,
or for an image its type and size): strings get that input, numbers its length, booleans whether
it is non-empty, points/rects ratios from its length, arrays its words. Like a model following
its instruction, it leaves out any field the instruction names as "omit <field>".
"""
import base64
import json
import re
import struct
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def prompt_and_image(body):
    if "input" in body:
        parts = body["input"][0]["content"]
        text = "".join(p.get("text", "") for p in parts if p.get("type") == "input_text")
        urls = [p["image_url"] for p in parts if p.get("type") == "input_image"]
        image = urls[0].split(",", 1)[1] if urls else None
        return text, image
    content = body["messages"][0]["content"]
    if isinstance(content, str):
        return content, None
    text = "".join(p.get("text", "") for p in content if p.get("type") == "text")
    images = [p["source"]["data"] for p in content if p.get("type") == "image"]
    return text, images[0] if images else None


def describe_image(data):
    raw = base64.b64decode(data)
    if raw[:8] == b"\x89PNG\r\n\x1a\n":
        width, height = struct.unpack(">II", raw[16:24])
        return f"png image {width}x{height}, {len(raw)} bytes"
    return f"image of {len(raw)} bytes"


def answer(prompt, image):
    instruction = re.search(r"Task instruction:\n(.*?)\n\n", prompt, re.S)
    instruction = instruction.group(1) if instruction else ""
    source = re.search(r"Input text:\n(.*?)\n\nReturn only one valid JSON object", prompt, re.S)
    source = source.group(1) if source else (describe_image(image) if image else instruction)
    omitted = set(re.findall(r"omit (\S+)", instruction))
    ratio = (len(source) % 40) / 100 + 0.1
    fields = prompt.split("All listed fields are required:\n", 1)
    result = {}
    for line in fields[1].splitlines() if len(fields) > 1 else []:
        match = re.match(r"- (.+?)(?: \(([^)]*)\))?(?:: .*| Example: .*)?$", line)
        if not match or match.group(1) in omitted:
            continue
        name, kind = match.group(1), match.group(2) or "string"
        result[name] = {
            "number": len(source), "integer": len(source),
            "bool": bool(source), "boolean": bool(source),
            "point": {"x": ratio, "y": ratio},
            "rect": {"x": ratio, "y": ratio, "width": 0.5, "height": 0.5},
            "object": {"input": source}, "array": source.split(), "null": None,
        }.get(kind, source)
    return json.dumps(result)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        text = answer(*prompt_and_image(body))
        model = body.get("model", "")
        if "input" in body:
            reply = {"object": "response", "status": "completed", "model": model, "output": [
                {"type": "message", "role": "assistant", "content": [{"type": "output_text", "text": text}]}]}
        elif self.headers.get("x-api-key") is not None:
            reply = {"type": "message", "role": "assistant", "model": model, "stop_reason": "end_turn",
                     "content": [{"type": "text", "text": text}]}
        else:
            reply = {"object": "chat.completion", "model": model, "choices": [
                {"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}]}
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"llm stand-in listening on 127.0.0.1:{sys.argv[1]}", flush=True)
    server.serve_forever()
