package ao.decarte.kaiho;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface VPN que mapeia a interface da classe VpnService
 * para as suas respetivas classes aninhadas Stub e Proxy.
 */
public interface IVpnService extends IInterface {

    /**
     * Define uma constante chamada DESCRIPTOR que representa o nome completo
     * da interface VPN, que sera usada como uma identificacao unica para o serviço VPN.
     */
    String DESCRIPTOR = "ao.decarte.kaiho.IVpnService";

    /**
     * Checks whether the VPN service is running or not.
     *
     * @return {@code true} if the VPN service is running; otherwise {@code false}.
     * @throws RemoteException if a remote communication error occurs.
     */
    boolean isRunning() throws RemoteException;

    /**
     * Stops the VPN service.
     *
     * @throws RemoteException if a remote communication error occurs.
     */
    void stop() throws RemoteException;

    /**
     * Classe aninhada estatica e abstrata Stub.
     * Implementada como subclasse de binder, indicando
     * que o local temporario do objeto e implementador do metodo
     * onTransact. Designada como abstract para nao ser instanciado diretamente.
     * Implementa a interface IVpnService para indicar a funcionalidades do servico VPN que esta implementa.
     */
    abstract class Stub extends Binder implements IVpnService {

        /**
         * Iniciando os codigos de transacao em 1
         */
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Both sides use these codes as the wire contract: the Proxy sends them and onTransact
         * switches on them. Renumbering one side alone sends a call to the wrong method.
         */
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construtor publico vazio, usado para chamar o metodo attachInterface, definido na class Binder.
         * A interface IVpnService e usada para receber transacoes IPC (Inter-Process Communication) de outros processos ou aplicativos.
         */
        public Stub () {
            // Registers this object under DESCRIPTOR. In the same process, queryLocalInterface
            // then returns it and asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converte uma instancia de IBinder num objeto IVpnService,
         * verificando se remotamente e implementado localmente e,
         * devolve o objeto adequado.
         */
        public static IVpnService asInterface(IBinder binder) {

            if (binder == null) return null; // Invalido

            // retorno para obter um objeto de interface local se o serviço VPN estiver sendo executado no mesmo processo que o cliente.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);

            // In the same process, the caller gets the Stub itself, so calls run directly with no
            // Parcel marshalling.
            if (iin != null && iin instanceof IVpnService) return (IVpnService) iin;

            // Retorna proxy
            return new Proxy(binder);
        }

        /**
         * For codes in the user range, enforceInterface checks that the caller wrote the same
         * DESCRIPTOR token (see writeInterfaceToken in the Proxy). A mismatch throws, so the
         * switch is never reached.
         */
        @Override
        public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Verifica se o codigo de transicao esta dentro do intervalo valido.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Exige que a interface seja valida
                data.enforceInterface(DESCRIPTOR);
            }

            // Verifica o codigo de transicao.
            switch (code) {

                case INTERFACE_TRANSACTION: {
                    // Se for de uma Interface -> Cria uma Reply valida com a descricao da interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    // Chama o metodo isRunning() para verificar se esta ou nao em execucao.
                    boolean running = isRunning();
                    // This must come before the result, because the Proxy calls readException
                    // before readInt. The write and read order has to match on both sides.
                    reply.writeNoException();
                    // Devolve um valor booleano do estado do VPN.
                    reply.writeInt(running ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    // Chama o metodo stop() para parar o servico.
                    stop();
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes go to Binder, which answers the framework's own transactions and
                // returns false for the rest.
                default: {
                    // Codigo desconhecido
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        // Retorna a 'this'
        @Override
        public IBinder asBinder() {
            return this;
        }

        /*
         * Classe Proxy implementa a interface IVpnService, que define a interface do servico VPN.
         * Quando for necessario interagir com o servico VPN remoto, pode usar-se esta classe Proxy
         * em vez de interagir diretamente com o servico.
         */
        private static class Proxy implements IVpnService {
            private IBinder mRemote; // representa o servico remoto VPN

            // Construtor do proxy que ira armazenar a instancia local da classe correspondente ao binder do servico VPN remoto.
            Proxy (IBinder remote) {
                mRemote = remote;
            }

            // retorna o RPC remoto do Binder Proxy.
            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this. Callers comparing binders see the same
                // object the service handed out.
                return mRemote;
            }

            // retorna o descritor da interface IVpnService.
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Verifica se o servico VPN esta Ligado(true) ou desligado(false).
             */
            @Override
            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a synchronous call. It blocks the calling thread until the
                    // service's isRunning returns.
                    mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching writeInt(running ? 1 : 0) in
                    // onTransact.
                    _result = (0 != _reply.readInt());
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Desliga o servico VPN.
             */
            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implementacao padrao que nao faz nada.
     */
    class Default implements IVpnService {

        @Override
        public IBinder asBinder() {
            // Default has no binder behind it, so it reports not running and stop does nothing.
            return null;
        }

        @Override
        public boolean isRunning() throws RemoteException {
            return false;
        }

        @Override
        public void stop() throws RemoteException {
        }
    }
}
