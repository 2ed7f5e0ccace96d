#!/usr/bin/env python3
"""Stand-in for ScanApp's backend, for trying the app here: not the real server.

A small warehouse kept in memory (products with code, name, quantity, unit and photo) served as
the JSON screens that the app renders: menu, grid, input, info and toast. GET and POST of
endpoints such as /menu.prg; POST bodies are JSON. Standard library only.

    python3 stubs/backend.py PORT [--key KEY]

listens on 127.0.0.1:PORT; with --key, a request without that X-API-Key header gets 401.
"""
import copy
import html
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

START = [
    {"code": "5901234123457", "name": "Mleko 2% 1L", "quantity": 24, "unit": "szt", "photo": ""},
    {"code": "5907777000011", "name": "Chleb żytni", "quantity": 0, "unit": "szt", "photo": ""},
    {"code": "5900000000123", "name": "Mąka pszenna", "quantity": 12, "unit": "kg", "photo": ""},
]
products = copy.deepcopy(START)
SCAN = {"action": "scanner", "api": "/product.prg?code={code}", "params": {"code": "{value}"}}


def find(code):
    return next((p for p in products if p["code"] == code), None)


def toast(message, action=None, duration="short"):
    return {"type": "toast", "message": message, "duration": duration, "action": action}


def menu(_):
    return {"type": "menu", "title": "Magazyn", "items": [
        {"id": "products", "label": "Produkty", "icon": "📦", "api": "/products.prg"},
        {"id": "new", "label": "Nowy produkt", "icon": "➕", "api": "/product_form.prg"},
        {"id": "search", "label": "Szukaj", "icon": "🔍", "api": "/search.prg"},
        dict(SCAN, id="scan", label="Skanuj produkt", icon="📷"),
        {"id": "status", "label": "Stan magazynu", "icon": "ℹ️", "api": "/status.prg"},
        {"id": "reset", "label": "Przywróć dane", "icon": "🔁", "api": "/reset.prg"},
    ]}


def grid(title, rows, buttons):
    """Products as a table: a row's actions, editable quantity and unit, and a section of the
    products that have run out."""
    empty = [p for p in products if p["quantity"] == 0]
    return {
        "type": "grid", "title": title,
        "content": f"Produktów: <b>{len(rows)}</b>",
        "columns": ["Kod", "Nazwa", "Ilość", "Jedn.", "Stan"],
        "aligns": ["left", "left", "right", "center", "center"],
        "rows": [[p["code"], f"<b>{html.escape(p['name'])}</b>", str(p["quantity"]), p["unit"],
                  "[BADGE:red:brak]" if p["quantity"] == 0 else "[BADGE:green:jest]"] for p in rows],
        "actions": {"title": "Produkt {row[2]}", "items": [
            {"label": "Pokaż {row[2]}", "api": "/product.prg?code={row[1]}"},
            {"label": "Usuń {row[2]}", "api": "/delete.prg", "confirm": "Usunąć {row[2]}?",
             "params": {"code": "{row[1]}"}},
        ]},
        "editable": [
            {"column": 2, "type": "number", "label": "Ilość", "min": 0,
             "api": "/set_quantity.prg?code={row[1]}&quantity={value}"},
            {"column": 3, "type": "select", "label": "Jednostka", "options": ["szt", "kg", "l"],
             "api": "/set_unit.prg?code={row[1]}&unit={value}"},
        ],
        "sections": [{"title": f"Braki ({len(empty)})", "collapsed": True, "columns": ["Kod", "Nazwa"],
                      "rows": [[p["code"], p["name"]] for p in empty]}],
        "buttons": buttons,
    }


def product_list(body):
    # A code scanned on the list (POST with barcode) is looked up like a typed one
    if body.get("barcode"):
        return product_info(body["barcode"])
    return grid("Produkty", products, [{"label": "➕ Nowy", "api": "/product_form.prg"},
                                        {"label": "🔄 Odśwież", "action": "refresh"}])


def product_info(code):
    p = find(code)
    if p is None:
        return toast(f"Nie znaleziono: {code}")
    badge = "[BADGE:red:brak]" if p["quantity"] == 0 else f"[BADGE:green:{p['quantity']} {p['unit']}]"
    photo = f'<p><img src="data:image/jpeg;base64,{p["photo"]}" width="200"></p>' if p["photo"] else ""
    return {"type": "info", "title": p["name"],
            "content": f"<p>Kod: {p['code']}</p><p>Stan: {badge}</p>{photo}",
            "choices": [
                {"label": "📥 Przyjmij 1", "api": "/receive.prg", "params": {"code": p["code"], "_replace": "1"}},
                dict(SCAN, label="📷 Skanuj następny"),
                {"label": "🔄 Odśwież", "action": "refresh"},
                {"label": "🏠 Menu", "action": "menu"},
                {"label": "⬅️ Wstecz", "action": "back"},
            ]}


def product_form(code=""):
    return {"type": "input", "name": "product_form", "title": "Nowy produkt",
            "content": "Zeskanuj lub wpisz kod produktu.",
            "fields": [
                {"name": "source", "type": "hidden", "defaultValue": "app"},
                {"name": "code", "label": "Kod", "type": "text", "required": True, "barcode": True,
                 "defaultValue": code},
                {"name": "name", "label": "Nazwa", "type": "text", "required": True},
                {"name": "quantity", "label": "Ilość", "type": "number", "min": 0, "max": 10000,
                 "defaultValue": "1"},
                {"name": "unit", "label": "Jednostka", "type": "select", "options": ["szt", "kg", "l"]},
                {"name": "note", "label": "Uwagi", "type": "textarea", "rows": 2},
                {"name": "supplier", "label": "E-mail dostawcy", "type": "email"},
                {"name": "pin", "label": "PIN magazyniera", "type": "password"},
                {"name": "checked", "label": "Sprawdzony", "type": "checkbox", "defaultValue": "true"},
                {"name": "photo", "label": "Zdjęcie", "type": "image", "maxWidth": 640, "maxHeight": 480,
                 "quality": 80},
                {"name": "warehouse", "label": "Magazyn", "type": "text", "readonly": True, "defaultValue": "A1"},
            ],
            "submit": {"label": "💾 Zapisz", "api": "/save_product.prg", "params": {"mode": "add"}},
            "choices": [{"label": "Anuluj", "action": "back"}]}


def save_product(body):
    code = body.get("code") or body.get("barcode") or ""
    if not body.get("name"):
        return product_form(code)  # a scanned code fills the form in
    p = find(code) or {"code": code}
    if p not in products:
        products.append(p)
    p.update(name=body["name"], quantity=int(float(body.get("quantity") or 0)),
             unit=body.get("unit") or "szt", photo=body.get("photo") or p.get("photo", ""))
    return toast(f"Zapisano: {p['name']}", "back")


def search_form(_):
    return {"type": "input", "name": "search", "title": "Szukaj produktu",
            "fields": [{"name": "_push", "type": "hidden", "defaultValue": "1"},
                       {"name": "q", "label": "Kod lub nazwa", "type": "text", "barcode": True}],
            "submit": {"label": "🔍 Szukaj", "api": "/search.prg"}}


def search(body):
    q = (body.get("barcode") or body.get("q") or "").lower()
    found = [p for p in products if q in p["code"].lower() or q in p["name"].lower()]
    return grid(f"Wyniki: {q}", found, [{"label": "🔍 Szukaj ponownie", "action": "back_to_search"}])


def status(_):
    empty = sum(p["quantity"] == 0 for p in products)
    return {"type": "info", "title": "Stan magazynu",
            "content": f"<p>Produktów: <b>{len(products)}</b></p>"
                       f"<p>Na stanie: [BADGE:green:{len(products) - empty}] Braki: [BADGE:red:{empty}]</p>",
            "choices": [
                dict(SCAN, label="📷 Skanuj"),
                {"label": "🧹 Usuń braki", "api": "/remove_empty.prg", "confirm": "Usunąć produkty bez stanu?",
                 "params": {"_replace": "1"}},
                {"label": "🔄 Odśwież", "action": "refresh"},
                {"label": "🏠 Menu", "action": "menu"},
                {"label": "⬅️ Wstecz", "action": "back"},
            ]}


def change(code, **values):
    p = find(code)
    if p is None:
        return toast(f"Nie znaleziono: {code}")
    p.update(values)
    return toast(f"Zmieniono: {p['name']}", "refresh")


def delete(body):
    p = find(body.get("code"))
    if p:
        products.remove(p)
    return toast(f"Usunięto: {p['name']}" if p else "Nie znaleziono", "refresh")


def receive(body):
    code = body.get("barcode") or body.get("code")
    p = find(code)
    if p is None:
        return toast(f"Nie znaleziono: {code}")
    p["quantity"] += 1
    return product_info(code)


def remove_empty(_):
    products[:] = [p for p in products if p["quantity"] > 0]
    return status(None)


def reset(_):
    products[:] = copy.deepcopy(START)
    return toast("Przywrócono dane", "menu", "long")


def answer(method, path, query, body):
    """The screen for one request, or None for an unknown endpoint."""
    one = {k: v[0] for k, v in query.items()}
    if path == "/product.prg":
        return product_info(body.get("barcode") or one.get("code", ""))
    if path == "/search.prg":
        return search(body) if method == "POST" else search_form(body)
    if path == "/set_quantity.prg":
        return change(one.get("code"), quantity=int(float(one.get("quantity", "0"))))
    if path == "/set_unit.prg":
        return change(one.get("code"), unit=one.get("unit", "szt"))
    routes = {"/menu.prg": menu, "/products.prg": product_list, "/product_form.prg": lambda _: product_form(),
              "/save_product.prg": save_product,
              "/status.prg": status, "/delete.prg": delete, "/receive.prg": receive,
              "/remove_empty.prg": remove_empty, "/reset.prg": reset}
    return routes[path](body) if path in routes else None


class Handler(BaseHTTPRequestHandler):
    key = None

    def handle_request(self, method):
        url = urlsplit(self.path)
        if self.key and self.headers.get("X-API-Key") != self.key:
            return self.send(401, {"error": "X-API-Key"})
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        try:
            screen = answer(method, url.path, parse_qs(url.query), body)
        except (ValueError, KeyError, TypeError) as e:
            return self.send(400, {"error": str(e)})
        if screen is None:
            return self.send(404, {"error": f"unknown endpoint {url.path}"})
        self.send(200, screen)

    def send(self, code, data):
        payload = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")


def main(argv):
    if len(argv) not in (1, 3) or (len(argv) == 3 and argv[1] != "--key"):
        sys.exit("usage: backend.py PORT [--key KEY]")
    Handler.key = argv[2] if len(argv) == 3 else None
    server = ThreadingHTTPServer(("127.0.0.1", int(argv[0])), Handler)
    print(f"ScanApp backend stand-in on http://127.0.0.1:{argv[0]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
