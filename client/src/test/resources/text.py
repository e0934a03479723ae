def shout(text):
    return text.upper() + "!"


def fail(text):
    raise ValueError("cannot take " + text)
