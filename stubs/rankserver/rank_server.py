# Stand-in for the app's rank server behind ApiClient (https://api.example, PHP endpoints in ApiInterface):
# in-memory users and totals. Usage: python3 rank_server.py [port] [--seed FILE.json]  (127.0.0.1, default port 8765)
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs

FIELDS = ("sent", "receive", "people", "mbss")
users = []  # dicts: id, name, email, userprofile, sent, receive, people, mbss
lock = Lock()


def add_user(name, email, userprofile, **totals):
    user = {"id": str(len(users) + 1), "name": name, "email": email, "userprofile": userprofile}
    user.update({k: int(totals.get(k) or 0) for k in FIELDS})
    users.append(user)
    return user


def find(key, value):
    return next((u for u in users if u[key] == value), None)


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, status=200):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] != "/rank_sending.php":
            return self.answer({"error": True, "message": "Not found"}, 404)
        with lock:
            ranked = sorted(users, key=lambda u: u["mbss"], reverse=True)
            self.answer([{"rank": str(i + 1), "mbss": str(u["mbss"]), "name": u["name"],
                          "userprofile": u["userprofile"]} for i, u in enumerate(ranked)])

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        path = self.path.split("?")[0]
        with lock:
            if path == "/user_reg.php":
                user = find("email", form.get("email", ""))
                if user:
                    return self.answer({"error": True, "message": "User already registered", "id": user["id"]})
                user = add_user(form.get("name", ""), form.get("email", ""), form.get("userprofile", ""))
                return self.answer({"error": False, "message": "User registered successfully", "id": user["id"]})
            if path in ("/add_transfer.php", "/fetch_data_by_uid.php"):
                user = find("id", form.get("uid", ""))
                if path == "/fetch_data_by_uid.php":
                    return self.answer([{k: str(user[k]) for k in FIELDS}] if user else [])
                if not user:
                    return self.answer({"error": True, "message": "No such user"})
                for k in FIELDS:
                    user[k] += int(form.get(k) or 0)
                return self.answer({"error": False, "message": "Data added successfully"})
        self.answer({"error": True, "message": "Not found"}, 404)


def main(args):
    port = 8765
    while args:
        arg = args.pop(0)
        if arg == "--seed":
            with open(args.pop(0)) as f:
                for u in json.load(f):
                    add_user(**u)
        else:
            port = int(arg)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("rank server ready on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
