package Y0

class T_2

interface N
